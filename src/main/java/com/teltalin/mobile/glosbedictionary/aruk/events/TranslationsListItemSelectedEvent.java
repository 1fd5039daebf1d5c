/*
 * Carries a pick in the translations list to subscribers: the picked row's position and its
 * phrase, both stored as given and read back through getters.
 */
package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * A phrase was picked in the translations list.
 */
public class TranslationsListItemSelectedEvent {
	private final long itemPosition;
	private final String phrase;

	public TranslationsListItemSelectedEvent(long itemPosition, String phrase) {
		this.itemPosition = itemPosition;
		this.phrase = phrase;
	}

	public long getItemPosition() {
		return itemPosition;
	}

	public String getPhrase() {
		return phrase;
	}
}
