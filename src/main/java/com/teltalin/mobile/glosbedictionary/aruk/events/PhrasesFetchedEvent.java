package com.teltalin.mobile.glosbedictionary.aruk.events;

import android.util.Pair;

import java.util.List;

/**
 * Result of a GetPhrasesListEvent: the phrases before the query and those from it on.
 */
public class PhrasesFetchedEvent extends NumberedEvent {
	private final Pair<List<String>, List<String>> phrases;

	public PhrasesFetchedEvent(Pair<List<String>, List<String>> phrases) {
		this.phrases = phrases;
	}

	public Pair<List<String>, List<String>> getPhrases() {
		return phrases;
	}
}
