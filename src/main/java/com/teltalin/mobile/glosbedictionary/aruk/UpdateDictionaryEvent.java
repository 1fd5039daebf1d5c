package com.teltalin.mobile.glosbedictionary.aruk;

import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;

/**
 * Asks for a newer version of the given dictionary to be downloaded.
 */
public class UpdateDictionaryEvent {
	private final DictionaryDescriptor dictionaryDescriptor;

	public UpdateDictionaryEvent(DictionaryDescriptor dictionaryDescriptor) {
		this.dictionaryDescriptor = dictionaryDescriptor;
	}

	public DictionaryDescriptor getDictionaryDescriptor() {
		return dictionaryDescriptor;
	}
}
