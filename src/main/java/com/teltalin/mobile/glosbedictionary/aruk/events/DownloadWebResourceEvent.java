package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Request to fetch the resource (an image) at the given URL.
 */
public class DownloadWebResourceEvent {
	private final String url;

	public DownloadWebResourceEvent(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
