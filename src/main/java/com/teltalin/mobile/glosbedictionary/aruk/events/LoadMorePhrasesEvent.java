package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Request for a further page of phrases after (or before) the given phrase.
 */
public class LoadMorePhrasesEvent {
	public final boolean wordsAfterPhrase;
	public final String phrase;

	public LoadMorePhrasesEvent(boolean wordsAfterPhrase, String phrase) {
		this.wordsAfterPhrase = wordsAfterPhrase;
		this.phrase = phrase;
	}
}
