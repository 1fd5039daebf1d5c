package com.teltalin.mobile.glosbedictionary.aruk.model;

/**
 * Contributor credited for a translation, an example or an image.
 */
public class Author {
	private int id;
	private String name;
	private String url;

	public Author() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
