/*
 * Holds one download's key, source url, destination path, checksum, expected size, error id,
 * state, retry count and token flag, and passes it between Android components as a Parcelable. The
 * Parcel constructor must read fields in the same order that writeToParcel writes them, and
 * CREATOR is the entry point the platform uses to rebuild instances.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Bean with task data which should be downloaded
 */
public class DownloadTask implements Parcelable {

	/**
	 * Crosses a Parcel as its name string and is restored with valueOf, so both sides must know
	 * the same constant names.
	 */
	public enum DownloadTaskState {
		NEW, IN_PROGRESS, DOWNLOADED, ERROR
	}

	private String downloadKey;
	private String url;
	private String destPath;
	private String md5;
	private long size;
	private int errorId;
	private DownloadTaskState state;
	private int retriesCount;
	private boolean generateTooken;

	/**
	 * expectedSize is stored in the size field; retriesCount and generateTooken are set through
	 * their setters.
	 */
	public DownloadTask(String downloadKey, String url, String destPath, String md5, long expectedSize, int errorId, DownloadTaskState state, int retriesCount, boolean generateTooken) {
		this.downloadKey = downloadKey;
		this.url = url;
		this.destPath = destPath;
		this.md5 = md5;
		this.size = expectedSize;
		this.errorId = errorId;
		this.state = state;
		setRetriesCount(retriesCount);
		setGenerateTooken(generateTooken);
	}

	public DownloadTask(Parcel in) {
		this.downloadKey = in.readString();
		this.url = in.readString();
		this.destPath = in.readString();
		this.md5 = in.readString();
		this.size = in.readLong();
		this.errorId = in.readInt();
		// valueOf throws IllegalArgumentException for a name that matches no constant.
		this.state = DownloadTaskState.valueOf(in.readString());
		setGenerateTooken(in.readInt() > 0);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestPath() {
		return destPath;
	}

	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long expectedSize) {
		this.size = expectedSize;
	}

	public DownloadTaskState getState() {
		return state;
	}

	public void setState(DownloadTaskState state) {
		this.state = state;
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(downloadKey);
		dest.writeString(url);
		dest.writeString(destPath);
		dest.writeString(md5);
		dest.writeLong(size);
		dest.writeInt(errorId);
		dest.writeString(state.name());
		// The flag is written as 1 or 0 and read back with a greater-than-zero test.
		dest.writeInt(isGenerateTooken() ? 1 : 0);
	}

	public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
		public DownloadTask createFromParcel(Parcel in) {
			return new DownloadTask(in);
		}

		public DownloadTask[] newArray(int size) {
			return new DownloadTask[size];
		}

	};

	public String getDownloadKey() {
		return downloadKey;
	}

	public void setDownloadKey(String downloadKey) {
		this.downloadKey = downloadKey;
	}

	public int getRetriesCount() {
		return retriesCount;
	}

	public void setRetriesCount(int retriesCount) {
		this.retriesCount = retriesCount;
	}

	public boolean isGenerateTooken() {
		return generateTooken;
	}

	public void setGenerateTooken(boolean generateTooken) {
		this.generateTooken = generateTooken;
	}

}
