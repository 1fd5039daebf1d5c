/*
 * Holds a growable list of text pairs, each a Pair of two entries with language, author and text.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TranslationMemory {
	private List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> tmemPairs = new ArrayList<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>>();

	public List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> getTmemPairs() {
		return tmemPairs;
	}

	/**
	 * Replaces the list with the caller's own list, so later addTmemPair calls write into it, and
	 * null makes them throw.
	 */
	public void setTmemPairs(
			List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> tmemPairs) {
		this.tmemPairs = tmemPairs;
	}

	public void addTmemPair(Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> tmemPair) {
		this.tmemPairs.add(tmemPair);
	}

}
