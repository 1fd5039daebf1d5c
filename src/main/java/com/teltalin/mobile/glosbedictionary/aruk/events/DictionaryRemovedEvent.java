package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The dictionary file at the given absolute path is being deleted.
 */
public class DictionaryRemovedEvent {
	private final String path;

	public DictionaryRemovedEvent(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
