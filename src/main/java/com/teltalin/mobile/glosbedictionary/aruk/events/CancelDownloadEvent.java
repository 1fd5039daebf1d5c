package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Asks to cancel the download task with the given key (the destination file's absolute path).
 */
public class CancelDownloadEvent {
	private final String key;

	public CancelDownloadEvent(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
