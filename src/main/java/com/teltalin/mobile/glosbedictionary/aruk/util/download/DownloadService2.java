/*
 * An IntentService that stores download tasks in a database and, on each intent, downloads every
 * stored task one after another, resuming from the bytes already on disk. onHandleIntent stores
 * the task from the intent extra and creates its empty file; doDownload then walks all stored
 * tasks, and doDownloadTask sends a HEAD request for the size, checks free space, sends a ranged
 * GET that appends to the file, and finally verifies the MD5. Cancellation keys come in through
 * onEvent on another thread and are read by the download loop through a shared synchronized set.
 * ping starts the service without a task, only to process the stored ones.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.events.CancelDownloadEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.HttpUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadService2 extends IntentService {

	/**
	 * A task whose retry count has reached this cap is removed at its next failure.
	 */
	private static final int MAX_RETRIES_COUNT = 10;
	/**
	 * Intent extra key under which the Parcelable DownloadTask is passed.
	 */
	public static final String TASK = "task";

	private DownloadServiceDbHelper dbHelper;

	/**
	 * Filled by onEvent on the event-bus thread and read by the download loop on the worker
	 * thread, so both sides synchronize on the set.
	 */
	private final Set<String> downloadsToCancel = new HashSet<String>();

	public DownloadService2() {
		super(DownloadService2.class.getName());
		// Registered here and unregistered in onDestroy, so cancel events reach the service only
		// while it runs.
		EventBusService.register(this);
		dbHelper = new DownloadServiceDbHelper(InfrastructureUtil.getCurrentContext());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without a task, such as one from ping, only triggers processing of the stored
		// tasks.
		DownloadTask task = intent.getParcelableExtra(TASK);
		if (task != null) {
			if (task.getDestPath() == null) {
				EasyTracker.getTracker().sendException("Unknown download task " + task.getUrl() + " " + task.getDestPath(), true);
				doDownload();
				return;
			}

			// The task is stored before processing so that it appears in the list doDownload
			// reads.
			dbHelper.addTask(task);

			File destFile = new File(task.getDestPath());
			if (destFile == null) {
				EasyTracker.getTracker().sendException("Dest file is null for taks " + task.getUrl() + " " + task.getDestPath(), true);
				doDownload();
				return;
			}

			// The started event is posted only for a new file; a task whose file already exists
			// resumes without it.
			if (!destFile.exists()) {
				destFile.getParentFile().mkdirs();

				try {
					destFile.createNewFile();
				} catch (IOException e) {

				}

				EventBusService.post(new DownloadStartedEvent(task));
			}
		}

		doDownload();
	}

	private void doDownload() {

		// Without network the stored tasks stay in the database until a later intent runs them.
		if (!InfrastructureUtil.isNetworkAvailable()) {
			Log.w("DownloadService2", "Network isn't available");
		} else {

			List<DownloadTask> allTasks = dbHelper.getAllTasks();
			for (DownloadTask downloadTask : allTasks) {
				// doDownloadTask returns false only on a space shortfall, and the loop still goes
				// on with the next task.
				if (!doDownloadTask(downloadTask)) {
					Log.w("DownloadService2", "Error ocurred, not all tasks ended");
				}
			}
			Log.i("DownloadService2", "Downloaded all tasks");
		}
	}

	private boolean doDownloadTask(DownloadTask downloadTask) {
		Log.i("DownloadService2", String.format("Downloading file: %s to %s", downloadTask.getUrl(), downloadTask.getDestPath()));

		File targetFile = new File(downloadTask.getDestPath());

		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection urlConnection = null;

		boolean connectionOpen = false;
		boolean outputOpen = false;
		boolean inputOpen = false;

		Exception failure = null;

		long downloadedBytes = 0;

		try {

			// The current file length is both the resume offset for the Range header and the
			// progress base.
			if (targetFile.exists()) {
				downloadedBytes = targetFile.length();
			}

			// retrieve total file size

			URL url = new URL(downloadTask.getUrl() + (downloadTask.isGenerateTooken() ? "&token=" + InfrastructureUtil.generateToken(downloadTask.getUrl()) : ""));

			// A HEAD request first learns the size so that completeness and free space can be
			// checked before any transfer.
			urlConnection = (HttpURLConnection) url.openConnection();
			connectionOpen = true;
			urlConnection.setRequestProperty("User-Agent", HttpUtil.getUserAgent());

			urlConnection.setRequestMethod("HEAD");

			// Read as a long, since files past the int range report -1 through getContentLength;
			// -1 stands for a size the server does not tell.
			String contentLength = urlConnection.getHeaderField("Content-Length");
			long totalFileSize = contentLength != null ? Long.parseLong(contentLength) : -1;

			// A HEAD answer other than 200 goes through the failure path and counts as a retry.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Unknown response for head request, url: " + downloadTask.getUrl());
			}

			// A file at least as long as the server size counts as complete and is removed without
			// a hash check; with the size unknown the rest is fetched and the hash decides.
			if (totalFileSize >= 0 && totalFileSize <= downloadedBytes) {
				dbHelper.removeTask(downloadTask);
				// nothing to download
				urlConnection.disconnect();

				return true;
			}

			// With an unknown size this is negative, e.g. -1 - 500 = -501, so the space check
			// below always passes.
			long bytesNeeded = (totalFileSize - downloadedBytes);
			long availableSpace = InfrastructureUtil.getAvailableSpace(targetFile.getParentFile().getAbsolutePath());
			// On a shortfall the task stays stored with one more retry counted, and the method
			// returns false.
			if (bytesNeeded > availableSpace) {
				urlConnection.disconnect();
				EventBusService.post(new DownloadErrorNotEnoughSpace(downloadTask));
				dbHelper.incrementRetriesCount(downloadTask);
				Log.w("DownloadService2", String.format("Not enough available space to download dictionary needed: %d available: %d difference: %d", bytesNeeded,
						availableSpace, availableSpace - bytesNeeded));
				return false;
			}

			// The HEAD connection is closed before a new one is opened for the GET.
			urlConnection.disconnect();
			
			// now do a GET request

			url = new URL(downloadTask.getUrl() + (downloadTask.isGenerateTooken() ? "&token=" + InfrastructureUtil.generateToken(downloadTask.getUrl()) : ""));

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(true);
			urlConnection.setRequestMethod("GET");
			connectionOpen = true;
			// resume from the bytes already on disk
			urlConnection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
			urlConnection.setRequestProperty("User-Agent", HttpUtil.getUserAgent());

			// 128 KiB is used for both stream buffers and for the read array.
			final int bufferSize = 1024 * 128;
			in = new BufferedInputStream(urlConnection.getInputStream(), bufferSize);
			inputOpen = true;
			targetFile.getParentFile().mkdirs();

			Log.i("DownloadService2", "parent exists: " + targetFile.getParentFile().exists());

			// Append mode keeps the bytes already on disk, matching the Range offset sent above.
			if (targetFile.exists()) {
				out = new FileOutputStream(targetFile, true);
			} else {
				out = new FileOutputStream(targetFile);
			}

			out = new BufferedOutputStream(out, bufferSize);
			outputOpen = true;
			byte data[] = new byte[bufferSize];

			int count;
			long lastNotificationTime = 0;
			boolean cancelDownload = false;

			long bytesDownloadedSinceStart = 0;
			long downloadStartedAt = System.currentTimeMillis();

			// Cancellation is checked after each chunk is written, so at most one more chunk is
			// written after a cancel request.
			while (!cancelDownload && (count = in.read(data)) != -1) {
				downloadedBytes += count;
				bytesDownloadedSinceStart += count;
				out.write(data, 0, count);

				// Progress goes out at most once a second, and the first chunk always triggers it
				// because the last time starts at 0; each report also resets the retry count, so
				// only failures with no progress in between add up to the cap.
				if (lastNotificationTime + 1000 < System.currentTimeMillis()) {
					Log.i(DownloadService2.class.getName(), "Downloaded additional " + bytesDownloadedSinceStart);
					EventBusService
							.post(new DownloadProgressEvent(downloadTask, totalFileSize, downloadedBytes, bytesDownloadedSinceStart, System.currentTimeMillis() - downloadStartedAt));
					lastNotificationTime = System.currentTimeMillis();
					dbHelper.resetRetriesCount(downloadTask);
				}

				synchronized (downloadsToCancel) {
					// The key is removed once acted on, so a later download with the same key is
					// not cancelled.
					if (downloadsToCancel.contains(downloadTask.getDownloadKey())) {
						cancelDownload = true;
						downloadsToCancel.remove(downloadTask.getDownloadKey());
						Log.i(DownloadService2.class.getName(), "Canceled download of " + downloadTask.getUrl() + "\t" + downloadTask.getDownloadKey());
					}
				}
			}

			// end of downloading
			out.flush();
			out.close();
			// Flags are cleared as each resource closes, so the failure path does not close it
			// again.
			outputOpen = false;
			in.close();
			inputOpen = false;
			urlConnection.disconnect();
			connectionOpen = false;

			// A cancelled task is dropped and its partial file deleted, yet the ended event below
			// is still posted.
			if (cancelDownload) {
				dbHelper.removeTask(downloadTask);
				targetFile.delete();
			} else {
				// verify MD5

				MessageDigest md = MessageDigest.getInstance("MD5");
				InputStream is = new FileInputStream(targetFile);
				DigestInputStream dis = new DigestInputStream(is, md);

				try {
					// The file is read only to feed the digest; the data is discarded.
					while (dis.read(data) >= 0)
						;
				} finally {
					dis.close();
				}

				byte[] digest = md.digest();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < digest.length; i++) {
					// Single-digit bytes get a leading zero, e.g. 0x0a gives "a" and then "0a",
					// keeping 32 lowercase digits.
					String hexByte = Integer.toHexString(0xFF & digest[i]);
					if (hexByte.length() == 1)
						sb.append('0');
					sb.append(hexByte);
				}

				// On a mismatch the file is deleted before the throw, so the retry downloads from
				// zero.
				if (!downloadTask.getMd5().equals(sb.toString())) {
					Log.e("DownloadService2", "Inappropriate hash for a file " + sb.toString() + ", should be: " + downloadTask.getMd5() + ", size: " + targetFile.length());
					targetFile.delete();
					throw new Exception("Inappropriate hash for a file downloaded from " + downloadTask.getUrl());
				}
				dbHelper.removeTask(downloadTask);
			}

			EventBusService.post(new DownloadEndedEvent(downloadTask));
			return true;

		} catch (Exception e) {
			// Every exception, including the hash mismatch, falls through to the shared cleanup
			// and retry logic below.
			failure = e;
		}

		Log.e("DownloadService2", "error when downloading file " + downloadTask.getUrl() + " retry: " + downloadTask.getRetriesCount(), failure);

		// The open flags tell which resources were opened, so only those are closed.
		if (connectionOpen) {
			urlConnection.disconnect();
		}
		if (outputOpen) {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.e(DownloadService2.class.getName(), e.getMessage());
			}
		}

		if (inputOpen) {
			try {
				in.close();
			} catch (IOException e) {
				Log.e(DownloadService2.class.getName(), e.getMessage());
			}
		}

		// Uses the retry count held in the task object as loaded from the database; the increment
		// is written to the database.
		if (downloadTask.getRetriesCount() >= MAX_RETRIES_COUNT) {
			EasyTracker.getTracker().sendException("Can't download file: " + downloadTask.getUrl(), failure, false);
			dbHelper.removeTask(downloadTask);
		} else {
			dbHelper.incrementRetriesCount(downloadTask);
		}

		// Failures still return true, so doDownload's warning is logged only for space shortfalls.
		return true;
	}

	/**
	 * Static lookup through a temporary database helper, usable without a running service.
	 */
	public static boolean isDownloadingToDestFile(String destPath) {
		DownloadServiceDbHelper tmpDbHelper = new DownloadServiceDbHelper(InfrastructureUtil.getCurrentContext());
		return tmpDbHelper.isDownloadingToDestFile(destPath);
	}

	@Override
	public void onDestroy() {
		EventBusService.unregister(this);
		dbHelper.close();
		super.onDestroy();
	}

	/**
	 * Only records the key; the download loop acts on it at its next chunk.
	 */
	public void onEvent(CancelDownloadEvent event) {
		synchronized (downloadsToCancel) {
			downloadsToCancel.add(event.getKey());
		}
	}

	/**
	 * Starts the service with no task extra, which makes it run every stored task.
	 */
	public static void ping() {
		Intent intent = new Intent(InfrastructureUtil.getCurrentContext(), DownloadService2.class);
		InfrastructureUtil.getCurrentContext().startService(intent);
	}
}
