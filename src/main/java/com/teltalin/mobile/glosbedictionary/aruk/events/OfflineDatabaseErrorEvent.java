package com.teltalin.mobile.glosbedictionary.aruk.events;

import com.teltalin.mobile.glosbedictionary.aruk.model.Language;

/**
 * The offline dictionary for the given languages could not be opened and was deleted.
 */
public class OfflineDatabaseErrorEvent {
	private final Language from;
	private final Language dest;

	public OfflineDatabaseErrorEvent(Language from, Language dest) {
		this.from = from;
		this.dest = dest;
	}
}
