package com.teltalin.mobile.glosbedictionary.aruk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the translations list: a source phrase, its translation and their meanings.
 */
public class TranslationListItem {
	private Phrase fromPhrase;
	private Phrase destPhrase;
	private List<Meaning> meanings = new ArrayList<Meaning>();

	public Phrase getFromPhrase() {
		return fromPhrase;
	}

	public Phrase getDestPhrase() {
		return destPhrase;
	}

	public List<Meaning> getMeanings() {
		return meanings;
	}
}
