package com.teltalin.mobile.glosbedictionary.aruk.events;

import android.util.Pair;

import java.util.List;

/**
 * Result of a LoadMorePhrasesEvent: a further page of phrases after (or before) the given phrase.
 */
public class MorePhrasesLoadedEvent extends NumberedEvent {
	public final boolean wordsAfterPhrase;
	private final String phrase;
	public final Pair<List<String>, List<String>> phrases;

	public MorePhrasesLoadedEvent(boolean wordsAfterPhrase, String phrase, Pair<List<String>, List<String>> phrases) {
		this.wordsAfterPhrase = wordsAfterPhrase;
		this.phrase = phrase;
		this.phrases = phrases;
	}
}
