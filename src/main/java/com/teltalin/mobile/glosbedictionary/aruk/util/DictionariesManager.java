/*
 * Tracks offline dictionary files on the device and their descriptors from the remote service, and
 * starts downloads and deletions. A lazily created singleton registers on the event bus and reacts
 * to download progress, end and low-space events by updating a per-path error map. getDictionaries
 * scans the internal, then the external, files directory, turns each matching file name into a
 * descriptor and links it to the fetched remote descriptor for the same language pair. A
 * GetDictionariesInfoEvent triggers a network fetch that replaces the remote descriptor list and
 * moves the fetch state through FETCHING to FETCHED or ERROR.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.events.CancelDownloadEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesInformationFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryDownloadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryRemovedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetDictionariesInfoEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadEndedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadErrorNotEnoughSpace;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadProgressEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadService2;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadTask;
import com.teltalin.mobile.glosbedictionary.aruk.util.helpers.FsSpaceInfo;
import com.soltaria.encoding.EncoderException;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionariesManager {
	/**
	 * Template for every dictionary file name; getDictionaryFileName swaps each upper-case
	 * placeholder for a value or a regex group.
	 */
	private static final String GLOSBE_DICTIONARY_PATTERN = "glosbeDict_LANGUAGEFROM-LANGUAGETO-VERSION-SIZE-CHECKSUM.dat";
	private static final String LOGTAG = "DictionariesManager";
	private static final String DICTIONARY_INFO_PATH = GlosbeConstants.GLOSBE_OFFDICT_REMOTE_URL + "/mobileDictionary/getDictInfo?";
	private static final String DICTIONARY_DOWNLOAD_PATH = GlosbeConstants.GLOSBE_OFFDICT_REMOTE_URL + "/mobileDictionary/get?";

	/**
	 * Five capture groups: from-language, dest-language, version, size and checksum, e.g.
	 * "glosbeDict_de-en-3-2048-Ab+c=.dat" gives de, en, 3, 2048, Ab+c=; the checksum may end in at
	 * most two '=' characters.
	 */
	private static final Pattern dictionaryFilePattern = Pattern
			.compile(getDictionaryFileName("([a-z]+)", "([a-z]+)", "(\\d+)",
					"(\\d+)", "([a-zA-Z0-9+_]+={0,2})"));

	/**
	 * Empty until the first successful info fetch, so remote lookups return null before then;
	 * onEventAsync replaces the whole list rather than mutating it.
	 */
	private List<DictionaryDescriptor> remoteDescriptors = new ArrayList<DictionaryDescriptor>();

	private RemoteDescriptorsState remoteDescriptorsFetchingState = RemoteDescriptorsState.NOT_FETCHED;

	public static enum RemoteDescriptorsState {
		NOT_FETCHED, FETCHING, FETCHED, ERROR
	};
	/**
	 * Keyed by a download's absolute destination path, which is also the path the directory scan
	 * looks up, so an in-progress file can be shown as ERROR.
	 */
	private final Map<String, DictionaryErrorType> dictionaryErrorByPath = new HashMap<String, DictionaryErrorType>();

	/**
	 * Double-checked locking on the volatile field builds one instance; only the creating call
	 * registers it on the event bus, deletes leftover in-progress files and posts the request that
	 * starts the first remote info fetch.
	 */
	public static DictionariesManager getInstance() {
		if (instance == null) {
			synchronized (mutex) {
				if (instance == null) {
					instance = new DictionariesManager();
					EventBusService.register(instance);
					instance.cleanUpOldinProgress();
					EventBusService.post(new GetDictionariesInfoEvent());
				}
			}
		}
		return instance;
	}

	/**
	 * Clears any recorded error for the finished path; analytics and change events go out only
	 * when the file name matches the dictionary pattern, so other downloads are ignored.
	 */
	public void onEvent(DownloadEndedEvent e) {
		dictionaryErrorByPath.remove(e.getTask().getDestPath());
		Matcher m = dictionaryFilePattern.matcher(new File(e.getTask()
				.getDestPath()).getName());
		if (m.matches()) {
			EasyTracker.getTracker().sendEvent("Dictionary management",
					"downloaded", m.group(1) + "-" + m.group(2), null);
			EventBusService.post(new DictionaryDownloadedEvent());
			EventBusService.post(new DictionaryChangedEvent());
		}
	}

	/**
	 * Marks the destination as out of space, so the next scan reports that file as ERROR while it
	 * is still being downloaded.
	 */
	public void onEvent(DownloadErrorNotEnoughSpace e) {
		dictionaryErrorByPath.put(e.getTask().getDestPath(),
				DictionaryErrorType.NO_SPACE_LEFT);
	}

	/**
	 * Any progress means the download is running again, so a stale error for that path is dropped.
	 */
	public void onEvent(DownloadProgressEvent e) {
		dictionaryErrorByPath.remove(e.getTask().getDestPath());
	}

	public DictionaryDescriptor getCurrentDictionaryIfAvailable() {
		for (DictionaryDescriptor d : getDictionaries()) {
			if (d.isForLanguages(InfrastructureUtil.getFromLanguage(),
					InfrastructureUtil.getDestLanguage())) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh list on every call, scanning internal storage first and then external
	 * storage; the scan deletes corrupt and outdated files as a side effect.
	 */
	public List<DictionaryDescriptor> getDictionaries() {
		Context context = InfrastructureUtil.getCurrentContext();
		List<DictionaryDescriptor> dictionaries = new LinkedList<DictionaryDescriptor>();
		getDictionariesFromDir(context.getFilesDir(),
				dictionaries);
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts, since the scan only needs to list files.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    mExternalStorageAvailable = true;
		} else {
		    mExternalStorageAvailable = false;
		}		
		if (mExternalStorageAvailable) {
			getDictionariesFromDir(context.getExternalFilesDir(null),
					dictionaries);
		}
		// Links each local file to the remote descriptor for the same pair; if several remote
		// entries match, the last one wins.
		for (DictionaryDescriptor dd : dictionaries) {
			for (DictionaryDescriptor remoteDd : remoteDescriptors) {
				if (dd.getIsoA().equals(remoteDd.getIsoA())
						&& dd.getIsoB().equals(remoteDd.getIsoB())) {
					dd.setRemoteDescriptor(remoteDd);
				}
			}
		}
		return dictionaries;
	}

	private void cleanUpOldinProgress() {
		removeInProgressDictionariesFromDir(InfrastructureUtil
				.getCurrentContext().getFilesDir());
	}

	/**
	 * Deletes files whose version, size and checksum fields are the literal word "inprogress";
	 * only the internal files directory is cleaned.
	 */
	private void removeInProgressDictionariesFromDir(File dir) {
		if (dir == null)
			return;
		if (dir.exists() && dir.isDirectory()) {
			final Pattern dictionaryFilePattern = Pattern
					.compile(getDictionaryFileName("([a-z]+)", "([a-z]+)",
							"inprogress", "inprogress", "inprogress"));
			FileFilter filter = new FileFilter() {
				public boolean accept(File pathname) {
					return dictionaryFilePattern.matcher(pathname.getName())
							.matches();
				}
			};
			for (File dictionaryFile : dir.listFiles(filter)) {
				dictionaryFile.delete();
			}
		} else {
			Log.w("Glosbe", "Unknown dictionaries container directory");
		}
	}

	/**
	 * Appends one descriptor per valid dictionary file to the shared list, deduplicating by
	 * language pair across both directories, because both scans share one list.
	 */
	private void getDictionariesFromDir(File dir,
			List<DictionaryDescriptor> allDictionariesList) {
		if (dir == null)
			return;
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		Log.i(DictionariesManager.class.getName(), "scanning directory: "
				+ dir.getAbsolutePath());
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				return dictionaryFilePattern.matcher(pathname.getName())
						.matches();
			}
		};
		for (File dictionaryFile : dir.listFiles(filter)) {
			Log.i(LOGTAG,
					"Found dictionary file: " + dictionaryFile.getAbsolutePath());
			Matcher m = dictionaryFilePattern.matcher(dictionaryFile.getName());
			// find always succeeds here because the filter already accepted only names matching
			// the pattern.
			m.find();
			String fromLang = m.group(1);
			String destLang = m.group(2);
			// A digit run too long for a long makes parseLong throw NumberFormatException, which
			// ends the scan.
			Long version = Long.parseLong(m.group(3));
			Long size = Long.parseLong(m.group(4));
			String checksum = m.group(5);
			DictionaryDescriptor.State state = DictionaryDescriptor.State.DOWNLOADED;
			DictionaryErrorType errorType = dictionaryErrorByPath.get(dictionaryFile.getAbsolutePath());
			long downloadedBytes = 0;
			
			Log.i(LOGTAG, String.format("%s %d %d %d", dictionaryFile.getAbsolutePath(), size, dictionaryFile.length(), size - dictionaryFile.length()));
			
			// A file shorter than its name's size field is incomplete: with size 2048 and length
			// 1000, it is deleted and skipped unless the download service is still writing to that
			// path.
			if (size > dictionaryFile.length()) {
				if (!DownloadService2
						.isDownloadingToDestFile(dictionaryFile
								.getAbsolutePath())) {
					String msg = String
							.format("Deleting corrupted dictionary file: %s-%s %s expectedSize: %d actualSize: %d",
									fromLang, destLang,
									dictionaryFile.getAbsolutePath(), size,
									dictionaryFile.length());
					dictionaryFile.delete();
					Log.i(LOGTAG, msg);
					EasyTracker.getTracker().sendException(msg, false);
					continue;
				} else {
					// A recorded error wins over progress; otherwise the current length is
					// reported as the bytes downloaded so far.
					if (errorType != null) {
						state = DictionaryDescriptor.State.ERROR;
					} else {
						state = DictionaryDescriptor.State.DOWNLOADING;
						downloadedBytes = dictionaryFile.length();
					}
				}
			}
			
			// The version number also serves as the descriptor's date, read as milliseconds since
			// the epoch.
			DictionaryDescriptor descriptor = new DictionaryDescriptor(
					fromLang, destLang, size, 0, new Date(version),
					checksum, version, state, errorType
				);
			descriptor.setDownloadedBytes(downloadedBytes);
			
			Log.i(LOGTAG, "State: " + state);
			
			descriptor.setPath(dictionaryFile);
			// Only one file per pair is kept: an older entry already in the list is removed and
			// its file deleted; if the existing version is equal or newer, this file is deleted
			// instead and not added.
			Iterator<DictionaryDescriptor> ddIterator = allDictionariesList.iterator();
			while (ddIterator.hasNext()) {
				DictionaryDescriptor dd = ddIterator.next();
				if (dd.getIsoA().equals(fromLang)
						&& dd.getIsoB().equals(destLang)) {
					if (dd.getVersion() < version) {
						ddIterator.remove();
						dd.getPath().delete();
					} else if (dd.getVersion() >= version) {
						dictionaryFile.delete();
						descriptor = null;
					}
				}
			}
			if (descriptor != null)
				allDictionariesList.add(descriptor);
		}
		
		Log.i(DictionariesManager.class.getName(), "finished scanning directory: "
				+ dir.getAbsolutePath());
	}

	/**
	 * Does nothing when no remote descriptor matches the current pair, for example before the
	 * first fetch completes.
	 */
	public void downloadDictionary(FsSpaceInfo.StorageMediaType storage) {
		DictionaryDescriptor descriptor = getCurrentDictionaryRemoteDescriptor();
		if (descriptor != null) {
			downloadDictionary(storage, descriptor);
		}
	}

	/**
	 * Deletes any existing local file for the descriptor, builds the target name from the remote
	 * version, size and checksum, then hands a task to the download service and announces the
	 * change.
	 */
	public void downloadDictionary(FsSpaceInfo.StorageMediaType storage, DictionaryDescriptor descriptor) {
		if (descriptor.getPath() != null) {
			descriptor.getPath().delete();
		}

		EasyTracker.getTracker().sendEvent("Dictionary management", "download",
				descriptor.getIsoA() + "-" + descriptor.getIsoB(), null);
		Log.i(DictionariesManager.class.getName(), "Downloading dictionary " + descriptor.getIsoA() + "-" + descriptor.getIsoB());
		
		new DictionaryDescriptor();
		String fileName = "Glosbe Mobile " + descriptor.getIsoA() + " - " + descriptor.getIsoB() + " " + new Date().getTime();
		try {
			InfrastructureUtil.getEncoder().encode(fileName);
		} catch (EncoderException e) {
			Log.e(LOGTAG, "Can't create token", e);
			return;
		}
		// For example, from=de, dest=en and version=3 give "...get?from=de&dest=en&version=3".
		String downloadUrl = DICTIONARY_DOWNLOAD_PATH + "from=" + descriptor.getIsoA()
				+ "&" + "dest=" + descriptor.getIsoB() + "&version="
				+ descriptor.getVersion();
		
		Context context = InfrastructureUtil.getCurrentContext();
		File parentDir = context.getFilesDir();
		// Any storage type other than EXTERNAL falls back to the internal files directory.
		if (storage == FsSpaceInfo.StorageMediaType.EXTERNAL) {
			parentDir = context.getExternalFilesDir(null);
		}
		File outputFile = new File(parentDir, getDictionaryFileName(descriptor.getIsoA(), descriptor.getIsoB(),
				String.valueOf(descriptor.getVersion()), String.valueOf(descriptor.getSize()), String.valueOf(descriptor.getChecksumForFileName())));
		try {
			// Rejects names whose language codes or other fields would resolve outside the chosen
			// directory, e.g. a code containing "../".
			if (!isDirectChildOf(parentDir, outputFile)) {
				Log.e(LOGTAG, "Dictionary file name does not stay in the dictionaries directory: " + outputFile.getPath());
				return;
			}
		} catch (IOException e) {
			Log.e(LOGTAG, "Can't resolve dictionary file path", e);
			return;
		}
		// Uses the absolute output path as the task key, so download events carry the same path
		// the scan and the error map use.
		String keyPath = outputFile.getAbsolutePath();
		DownloadTask task = new DownloadTask(keyPath, downloadUrl, outputFile.getAbsolutePath(), 
				descriptor.getMd5(), 1L, 0, DownloadTask.DownloadTaskState.NEW, 0, true);
		Intent intent = new Intent(InfrastructureUtil.getCurrentContext(), DownloadService2.class);
        intent.putExtra("task", task);
        InfrastructureUtil.getCurrentContext().startService(intent);
		EventBusService.post(new DictionariesChangedEvent());
	}

	/**
	 * Codes are ordered alphabetically before the lookup because pairs are stored with the smaller
	 * code first.
	 */
	public DictionaryDescriptor getCurrentDictionaryRemoteDescriptor() {
		String fromCode = InfrastructureUtil.getFromLanguage().getCode();
		String destCode = InfrastructureUtil.getDestLanguage().getCode();
		// E.g. from "pl" and dest "en": "pl" sorts after "en", so the lookup uses en-pl.
		if (fromCode.compareTo(destCode) > 0) {
			// swap languages
			String code = destCode;
			destCode = fromCode;
			fromCode = code;
		}
		for (DictionaryDescriptor d : remoteDescriptors) {
			if (d.getIsoA().equals(fromCode) && d.getIsoB().equals(destCode)) {
				return d;
			}
		}
		return null;
	}

	private static final Object mutex = new Object();
	private static volatile DictionariesManager instance;

	/**
	 * Compares canonical paths, so symbolic links and ".." segments are resolved; a null directory
	 * is treated as the process working directory.
	 */
	private static boolean isDirectChildOf(File dir, File file) throws IOException {
		File base = (dir != null ? dir : new File("")).getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		return base.equals(parent);
	}

	/**
	 * Plain text replacement; each value is inserted as given, so callers pass either literal
	 * values or regex groups.
	 */
	private static String getDictionaryFileName(String fromLang,
			String destLang, String version, String size, String checksum) {
		return GLOSBE_DICTIONARY_PATTERN.replace("LANGUAGEFROM", fromLang)
				.replace("LANGUAGETO", destLang).replace("VERSION", version)
				.replace("SIZE", size).replace("CHECKSUM", checksum);
	}

	/**
	 * The removal event goes out before the file is deleted, so listeners still see the path while
	 * it exists.
	 */
	public void deleteDictionary(DictionaryDescriptor descriptor) {
		if (descriptor == null || descriptor.getPath() == null)
			return;
		EventBusService.post(new DictionaryRemovedEvent(descriptor.getPath().getAbsolutePath()));
		descriptor.getPath().delete();
		EventBusService.post(new DictionariesChangedEvent());
	}
	
	/**
	 * Asks the download service to stop writing to this path, then deletes the partial file and
	 * announces the change.
	 */
	public void cancelDictionaryDownload(DictionaryDescriptor dd) {
		EventBusService.post(new CancelDownloadEvent(dd.getPath().getAbsolutePath()));
		dd.getPath().delete();
		EventBusService.post(new DictionariesChangedEvent());
	}

	/**
	 * Requests remote info for every locally present pair, plus the current pair, and publishes
	 * the result or an error flag.
	 */
	public void onEventAsync(GetDictionariesInfoEvent event) {
		// get dictionaries installed and the default dictionary
		try {
			List<String> langsFromTo = new ArrayList<String>();
			String fromLangCode = InfrastructureUtil.getFromLanguage()
					.getCode();
			String destLangCode = InfrastructureUtil.getDestLanguage()
					.getCode();
			if (fromLangCode.compareTo(destLangCode) > 0) {
				String tmpLangCode = fromLangCode;
				fromLangCode = destLangCode;
				destLangCode = tmpLangCode;
			}

			boolean hasCurrent = false;
			for (DictionaryDescriptor dd : getDictionaries()) {
				langsFromTo.add(dd.getIsoA());
				langsFromTo.add(dd.getIsoB());
				if (dd.getIsoA().equals(fromLangCode)
						&& dd.getIsoB().equals(destLangCode)) {
					hasCurrent = true;
				}
			}
			// The current pair is requested only when no local file covers it, so it is never
			// listed twice.
			if (!hasCurrent) {
				langsFromTo.add(fromLangCode);
				langsFromTo.add(destLangCode);
			}
			// The state is set to FETCHING before the request and to FETCHED only after the new
			// list is assigned, so readers that see FETCHED also see the new descriptors.
			remoteDescriptorsFetchingState = RemoteDescriptorsState.FETCHING;
			EventBusService.post(new FetchingDictionariesInfoEvent());
			List<DictionaryDescriptor> tmp = getDictionariesInfoInternal(langsFromTo.toArray(new String[0]));
			remoteDescriptors = tmp;
			remoteDescriptorsFetchingState = RemoteDescriptorsState.FETCHED;
			EventBusService.post(new DictionariesInformationFetchedEvent(
					langsFromTo.toArray(new String[0]), tmp));
		} catch (GlosbeException e) {
			Log.e(LOGTAG, "error when fetching dictionaries info", e);
			remoteDescriptorsFetchingState = RemoteDescriptorsState.ERROR;
			EventBusService.post(new DictionariesInformationFetchedEvent(null, null, true));
		}
	}

	public RemoteDescriptorsState getRemoteDescriptorsState() {
		return remoteDescriptorsFetchingState;
	}

	/**
	 * True for any local file of the current pair, including ones still downloading or in an error
	 * state, since the scan keeps those.
	 */
	public boolean isCurrentOfflineDictionaryAvailableOrBeingDownloaded() {
		String fromLangCode = InfrastructureUtil.getFromLanguage()
				.getCode();
		String destLangCode = InfrastructureUtil.getDestLanguage()
				.getCode();
		if (fromLangCode.compareTo(destLangCode) > 0) {
			String tmpLangCode = fromLangCode;
			fromLangCode = destLangCode;
			destLangCode = tmpLangCode;
		}
		for (DictionaryDescriptor dd : getDictionaries()) {
			if (dd.getIsoA().equals(fromLangCode)
					&& dd.getIsoB().equals(destLangCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes a flat array of code pairs, queries the info endpoint once and maps each JSON object
	 * to a descriptor.
	 */
	private List<DictionaryDescriptor> getDictionariesInfoInternal(	
			String... fromToLangs) throws GlosbeException {
		List<DictionaryDescriptor> ret = new ArrayList<DictionaryDescriptor>();
		// Codes must come in pairs; an odd count cannot be split into from/to.
		if (fromToLangs.length % 2 != 0) {
			throw new GlosbeException("Unknown parameters count");
		}
		StringBuilder dictsQueryStr = new StringBuilder();
		dictsQueryStr.append(DICTIONARY_INFO_PATH);
		// E.g. ["de","en","en","pl"] yields "...getDictInfo?dict=de-en&dict=en-pl".
		for (int i = 0; i < fromToLangs.length; i += 2) {
			if (i >= 2) {
				dictsQueryStr.append("&");
			}
			dictsQueryStr.append("dict=");
			dictsQueryStr.append(fromToLangs[i]);
			dictsQueryStr.append("-");
			dictsQueryStr.append(fromToLangs[i + 1]);
		}
		String response = HttpUtil.getResponseContent(dictsQueryStr.toString());
		try {
			// Each array element must have checksum, hash, version, size, wordCount, from and to;
			// a missing field or malformed body becomes a GlosbeException.
			JSONArray descriptors = new JSONArray(response);
			for (int i = 0; i < descriptors.length(); ++i) {
				JSONObject obj = descriptors.getJSONObject(i);
				DictionaryDescriptor dd = new DictionaryDescriptor();
				dd.setChecksum(obj.getString("checksum"));
				dd.setMd5(obj.getString("hash"));
				dd.setVersion(obj.getLong("version"));
				dd.setSize(obj.getLong("size"));
				dd.setWordsCount(obj.getInt("wordCount"));
				dd.setIsoA(obj.getString("from"));
				dd.setIsoB(obj.getString("to"));
				ret.add(dd);
			}
		} catch (JSONException e) {
			Log.e(LOGTAG, "Error when processing response for query: " + dictsQueryStr.toString(), e);
			EasyTracker.getTracker().sendException(String.format("Can't process response to getDictInfo query: %s", dictsQueryStr.toString()), e, false);			
			throw new GlosbeException("Can't parse dict info response", e);
		}
		return ret;
	}
}
