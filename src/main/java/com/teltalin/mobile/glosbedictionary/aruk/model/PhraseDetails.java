/*
 * Collects everything known about one phrase: its own text, a target language, translations,
 * images, extra fields, similar pairs and pairs of texts. The lists start empty, so the add
 * methods work at once, while fields stays null until setFields is called.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PhraseDetails extends EntityWithLanguageAuthorAndText {
	
	private List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> tmemPairs = new ArrayList<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>>();
	private String destLang;
	private List<PhraseAndMeanings> translations = new ArrayList<PhraseAndMeanings>();
	private List<PhraseImage> images = new ArrayList<PhraseImage>();
	private AdditionalFields fields;
	private List<SimmilarPair> simmilarTranslations = new ArrayList<SimmilarPair>();

	public List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> getTmemPairs() {
		return tmemPairs;
	}

	/**
	 * Keeps the caller's list itself, so a later addTmemPair writes into that list. Passing null
	 * makes later adds throw NullPointerException.
	 */
	public void setTmemPairs(
			List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> tmemPairs) {
		this.tmemPairs = tmemPairs;
	}

	public void addTmemPair(Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> tmemPair) {
		this.tmemPairs.add(tmemPair);
	}

	public String getDestLang() {
		return destLang;
	}

	public void setDestLang(String destLang) {
		this.destLang = destLang;
	}

	public List<PhraseAndMeanings> getTranslations() {
		return translations;
	}

	/**
	 * Works like setTmemPairs: the list is shared, not copied, and null makes addTranslation
	 * throw.
	 */
	public void setTranslations(List<PhraseAndMeanings> translations) {
		this.translations = translations;
	}
	
	public void addTranslation(PhraseAndMeanings translation) {
		this.translations.add(translation);
	}
	
	

	/**
	 * Images have no setter, so this list is only ever appended to, through addImage or the
	 * returned reference.
	 */
	public List<PhraseImage> getImages() {
		return images;
	}

	public void addImage(PhraseImage image) {
		this.images.add(image);
	}

	public AdditionalFields getFields() {
		return fields;
	}

	public void setFields(AdditionalFields fields) {
		this.fields = fields;
	}

	public List<SimmilarPair> getSimmilarTranslations() {
		return simmilarTranslations;
	}

	public void setSimmilarTranslations(List<SimmilarPair> simmilarTranslations) {
		this.simmilarTranslations = simmilarTranslations;
	}

}
