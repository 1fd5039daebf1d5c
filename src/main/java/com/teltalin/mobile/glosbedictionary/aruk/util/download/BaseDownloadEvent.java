/*
 * Base for download events on the event bus; carries the task concerned.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

public class BaseDownloadEvent {
	private final DownloadTask task;
	public BaseDownloadEvent(DownloadTask task) {
		this.task = task;
	}
	public DownloadTask getTask() {
		return task;
	}
}
