/*
 * Carries the languages found for a GetLanguagesEvent query to subscribers; getLanguages returns
 * the stored list reference itself.
 */
package com.teltalin.mobile.glosbedictionary.aruk.events;

import com.teltalin.mobile.glosbedictionary.aruk.model.Language;

import java.util.List;

/**
 * Result of a GetLanguagesEvent.
 */
public class LanguagesFetchedEvent {
	private final List<Language> languages;

	public LanguagesFetchedEvent(List<Language> languages) {
		this.languages = languages;
	}

	public List<Language> getLanguages() {
		return languages;
	}
}
