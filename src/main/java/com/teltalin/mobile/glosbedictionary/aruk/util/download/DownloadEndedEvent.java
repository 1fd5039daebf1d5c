/*
 * Posted after a task finishes, whether verified or cancelled.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

public class DownloadEndedEvent extends BaseDownloadEvent{
	public DownloadEndedEvent(DownloadTask task){
		super(task);
	}
}
