package com.teltalin.mobile.glosbedictionary.aruk.util.download;

/**
 * Event carrying the download task that was started.
 */
public class DownloadStartedEvent {

	/**
	 * The task that was started; it may be null if the caller passes null.
	 */
	public final DownloadTask task;

	public DownloadStartedEvent(DownloadTask task) {
		this.task = task;
	}

}
