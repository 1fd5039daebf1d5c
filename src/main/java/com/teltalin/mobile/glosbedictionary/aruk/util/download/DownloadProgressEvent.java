/*
 * Progress report for one download; totalBytes is -1 when the server gave no size, and
 * bytesDownloaded includes bytes already on disk before this run.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

public class DownloadProgressEvent extends BaseDownloadEvent{
	public final long totalBytes;
	public final long bytesDownloaded;
	/**
	 * Bytes and milliseconds counted only since the current run of the transfer started, so
	 * resumed data is not included.
	 */
	private final long bytesSinceLastResume;
	private final long milisecondsSinceLastResume;

	public DownloadProgressEvent(DownloadTask task, long totalBytes, long bytesDownloaded, long bytesSinceLastResume, long milisecondsSinceLastResume) {
		super(task);
		this.totalBytes = totalBytes;
		this.bytesDownloaded = bytesDownloaded;
		this.milisecondsSinceLastResume = milisecondsSinceLastResume;
		this.bytesSinceLastResume = bytesSinceLastResume;
	}
	public long getTotalBytes() {
		return totalBytes;
	}
	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
	public long getMilisecondsSinceLastResume() {
		return milisecondsSinceLastResume;
	}
	public long getBytesSinceLastResume() {
		return bytesSinceLastResume;
	}
}
