package com.teltalin.mobile.glosbedictionary.aruk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One translation of a phrase with its meanings, votes, audio links and extra fields; the lists
 * start empty, not null, and the fields stay null until set.
 */
public class PhraseAndMeanings extends EntityWithLanguageAuthorAndText {
	private int id;
	private int votes;
	private List<Meaning> meanings = new ArrayList<Meaning>();
	private List<String> audio = new ArrayList<String>();
	private AdditionalFields phraseFields;
	private AdditionalFields meaningFields;

	public PhraseAndMeanings() {
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public List<Meaning> getMeanings() {
		return meanings;
	}

	public void addMeaning(Meaning meaning) {
		this.meanings.add(meaning);
	}

	public void addAudio(String audioUrl) {
		this.audio.add(audioUrl);
	}

	public AdditionalFields getPhraseFields() {
		return phraseFields;
	}

	public void setPhraseFields(AdditionalFields phraseFields) {
		this.phraseFields = phraseFields;
	}

	public AdditionalFields getMeaningFields() {
		return meaningFields;
	}

	public void setMeaningFields(AdditionalFields meaningFields) {
		this.meaningFields = meaningFields;
	}
}
