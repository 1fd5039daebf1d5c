/*
 * Describes one downloadable dictionary for a pair of languages: its identity (two language codes,
 * version and checksum), its size and counts, and its download state and progress. Most members
 * are plain getters and setters with no side effects, and the change listener is told about
 * updates only when a caller invokes notifyAboutChanges. A descriptor may hold a second descriptor
 * for the remote copy, which hasNewVersion compares against by version. The checksum is stored
 * with '/' and handed out with '_' for use in file names.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import com.teltalin.mobile.glosbedictionary.aruk.util.DictionaryErrorType;

import java.io.File;
import java.util.Date;

public class DictionaryDescriptor {

	private String isoA;
	private String isoB;
	private long size;
	private int translationsCount;
	private Date downloadDate;
	private boolean downloading;
	private int progress;
	private File path;
	private DictionaryDescriptorChangedListener listener;
	private long version;
	private int wordsCount;
	private long downloadTime;
	private long downloadedBytes;
	private String checksum;
	/**
	 * Defaults to DOWNLOADED, which the no-argument constructor keeps. Both other constructors
	 * overwrite it with their argument, even when that argument is null.
	 */
	private State state = State.DOWNLOADED;
	private DictionaryDescriptor remoteDescriptor;
	private String md5;
	private long milisecondsSinceLastResume;
	private long bytesSinceLastResume;
	private DictionaryErrorType errorType;

	public enum State {
		DOWNLOADED, DOWNLOADING, ERROR
	}

	public DictionaryDescriptor() {
	}

	/**
	 * Goes through setChecksum, so checksum must not be null or the constructor throws
	 * NullPointerException.
	 */
	public DictionaryDescriptor(String isoA, String isoB, long size, int translationsCount, Date downloadDate,
			String checksum, long version, State state, DictionaryErrorType errorType) {
		this.isoA = isoA;
		this.isoB = isoB;
		this.size = size;
		this.translationsCount = translationsCount;
		this.downloadDate = downloadDate;
		setChecksum(checksum);
		this.version = version;
		this.state = state;
		this.errorType = errorType;
	}

	public DictionaryDescriptor(String isoA, String isoB, long size, int translationsCount,
			Date downloadDate, boolean downloading, int progress, State state) {
		this.isoA = isoA;
		this.isoB = isoB;
		this.size = size;
		this.translationsCount = translationsCount;
		this.downloadDate = downloadDate;

		this.state = state;
	}

	public String getIsoA() {
		return isoA;
	}

	public void setIsoA(String isoA) {
		this.isoA = isoA;
	}

	public String getIsoB() {
		return isoB;
	}

	public void setIsoB(String isoB) {
		this.isoB = isoB;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getTranslationsCount() {
		return translationsCount;
	}

	public void setTranslationsCount(int translationsCount) {
		this.translationsCount = translationsCount;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}

	public void setOnDescriptorChanged(DictionaryDescriptorChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs the listener synchronously on the caller's thread and does nothing when none is set.
	 * Setters never call this, so callers must call it after a batch of changes.
	 */
	public void notifyAboutChanges() {
		if (listener != null) {
			listener.onDictionaryDescriptorChanged(this);
		}
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public int getWordsCount() {
		return wordsCount;
	}

	public void setWordsCount(int wordsCount) {
		this.wordsCount = wordsCount;
	}

	public static interface DictionaryDescriptorChangedListener {
		public void onDictionaryDescriptorChanged(DictionaryDescriptor source);
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public String getChecksum() {
		return checksum;
	}

	/**
	 * Reverses setChecksum's mapping: for example, a stored "ab/c" gives "ab_c". Throws
	 * NullPointerException if no checksum was ever set.
	 */
	public String getChecksumForFileName() {
		return checksum.replace("/", "_");
	}

	/**
	 * @param checksum
	 *            dictionary checksum; any '_' is stored as '/'.
	 */
	public void setChecksum(String checksum) {
		this.checksum = checksum.replace("_", "/");
	}

	/**
	 * Reads version as milliseconds since the epoch, so a higher version is also a later date.
	 */
	public Date getCreateDate() {
		return new Date(version);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * The order of the two arguments does not matter. The pair is first sorted by code, so the
	 * lower code is matched against isoA and the higher against isoB, and each side accepts either
	 * the language's iso or its code. For example, languages with codes "y" and "x" passed in that
	 * order are swapped, so "x" must match isoA.
	 */
	public boolean isForLanguages(Language fromLang, Language destLang) {
		if (fromLang.codeCompareTo(destLang) > 0) {
			Language tmp = fromLang;
			fromLang = destLang;
			destLang = tmp;
		}
		return (getIsoA().equals(fromLang.getIso()) || getIsoA().equals(fromLang.getCode()))
				&& (getIsoB().equals(destLang.getIso()) || getIsoB().equals(destLang.getCode()));
	}

	/**
	 * False when no remote descriptor is set or when its version is equal or lower; only a
	 * strictly larger remote version counts.
	 */
	public boolean hasNewVersion() {
		return remoteDescriptor != null && remoteDescriptor.version > version;
	}

	public DictionaryDescriptor getRemoteDescriptor() {
		return remoteDescriptor;
	}

	public void setRemoteDescriptor(DictionaryDescriptor remoteDescriptor) {
		this.remoteDescriptor = remoteDescriptor;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getMilisecondsSinceLastResume() {
		return milisecondsSinceLastResume;
	}

	public void setMilisecondsSinceLastResume(long milisecondsSinceLastResume) {
		this.milisecondsSinceLastResume = milisecondsSinceLastResume;
	}

	public long getBytesSinceLastResume() {
		return bytesSinceLastResume;
	}

	public void setBytesSinceLastResume(long bytesSinceLastResume) {
		this.bytesSinceLastResume = bytesSinceLastResume;
	}

	public DictionaryErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(DictionaryErrorType errorType) {
		this.errorType = errorType;
	}
}
