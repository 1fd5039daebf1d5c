/*
 * Carries the result of fetching offline dictionary information: the language pair asked for, the
 * descriptors received, and whether the fetch failed.
 */
package com.teltalin.mobile.glosbedictionary.aruk.events;

import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;

import java.util.List;

/**
 * The information about the requested offline dictionaries has arrived, or fetching it failed.
 */
public class DictionariesInformationFetchedEvent {
	private final String[] langsFromTo;
	private final List<DictionaryDescriptor> dictionaries;
	private final boolean error;

	/**
	 * Used on success; it delegates with error set to false.
	 */
	public DictionariesInformationFetchedEvent(String[] langsFromTo, List<DictionaryDescriptor> dictionaries) {
		this(langsFromTo, dictionaries, false);
	}

	public DictionariesInformationFetchedEvent(String[] langsFromTo, List<DictionaryDescriptor> dictionaries, boolean error) {
		this.langsFromTo = langsFromTo;
		this.dictionaries = dictionaries;
		this.error = error;
	}
}
