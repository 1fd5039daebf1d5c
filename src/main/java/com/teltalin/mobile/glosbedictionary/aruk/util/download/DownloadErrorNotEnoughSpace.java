/*
 * Posted when free space is below the remaining bytes.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

public class DownloadErrorNotEnoughSpace extends BaseDownloadEvent {
	public DownloadErrorNotEnoughSpace(DownloadTask task){
		super(task);
	}
}
