package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The resource at the given URL was fetched; data holds it (a Bitmap for images).
 */
public class WebResourceDownloadedEvent {
	private final String url;
	private final Object data;

	public WebResourceDownloadedEvent(String url, Object data) {
		this.url = url;
		this.data = data;
	}

	public String getUrl() {
		return url;
	}

	public Object getData() {
		return data;
	}
}
