/*
 * Base holder for a text with its language and author; it is also used directly as the element
 * type of text pairs.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import com.teltalin.mobile.glosbedictionary.aruk.util.WebContentFilterHelper;

public class EntityWithLanguageAuthorAndText {
	protected String text;
	protected String filteredText;
	protected String lang;
	protected Author author;

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getText() {
		return text;
	}
	
	/**
	 * Filters text once and caches the result until setText clears it. Text that is null or the
	 * literal string "null" yields null.
	 */
	public String getFilteredText() {
		if (filteredText == null && text != null && !text.equals("null")) {
			filteredText = WebContentFilterHelper.filterWebContent(text);
		}
		return filteredText;
	}

	public void setText(String text) {
		this.text = text;
		filteredText = null;
	}

	public Author getAuthor() {
		return author;
	}

	public void setAuthor(Author author) {
		this.author = author;
	}
}
