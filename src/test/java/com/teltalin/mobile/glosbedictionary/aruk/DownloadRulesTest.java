package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadProgressEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadService2;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadServiceDbHelper;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import standin.DictionaryServer;

/** The download service's rules: cancel, not enough space, a checksum that does not match. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Taps the row's Cancel as soon as the download reports progress. */
	public static class CancelOnProgress {
		Activity screen;
		int cancelShown = -1;

		public void onEvent(DownloadProgressEvent e) {
			shadowOf(Looper.getMainLooper()).idle();
			View cancel = screen.findViewById(R.id.manage_dictionaries_list_item_cancel_btn);
			cancelShown = cancel.getVisibility();
			cancel.performClick();
		}
	}

	private static void runPendingDownloads() {
		DownloadService2.ping();
		AppDriver.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelNotEnoughSpaceAndBadChecksum() throws Exception {
		AppDriver.registerFreeSpace(1L << 30);
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		Activity manage = ManageDictionariesTest.openManageScreen(main).get();
		View download = manage.findViewById(R.id.manage_dictionaries_download_btn);

		// cancel: the file and the task are gone, the download is offered again
		CancelOnProgress canceller = new CancelOnProgress();
		canceller.screen = manage;
		EventBusService.register(canceller);
		download.performClick();
		ManageDictionariesTest.chooseInternalStorage();
		EventBusService.unregister(canceller);
		assertEquals(View.VISIBLE, canceller.cancelShown);
		assertEquals("[]", ManageDictionariesTest.dictionaryFiles(manage).toString());
		assertEquals("[Other dictionaries]", ManageDictionariesTest.rows(manage).toString());
		assertEquals(View.VISIBLE, download.getVisibility());

		// not enough space: nothing is fetched, the row and a message say so, the task waits
		AppDriver.registerFreeSpace(8192);
		download.performClick();
		assertEquals("[Internal memory (8.00 KB)]", Arrays.toString(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()));
		ManageDictionariesTest.chooseInternalStorage();
		File file = new File(manage.getFilesDir(), ManageDictionariesTest.dictionaryFiles(manage).get(0));
		assertEquals(0, file.length());
		assertTrue(DownloadService2.isDownloadingToDestFile(file.getAbsolutePath()));
		assertTrue(ManageDictionariesTest.rows(manage).toString(), ManageDictionariesTest.rows(manage).contains("Not enough disk space"));
		assertTrue(AppDriver.visibleTexts(main.getWindow().getDecorView()).contains("Not enough disk space"));

		// with space, a partial file of wrong bytes is completed, fails the checksum and is deleted; the retry fetches it whole
		AppDriver.registerFreeSpace(1L << 30);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[10000]);
		out.close();
		runPendingDownloads();
		assertFalse(file.exists());
		assertTrue(DownloadService2.isDownloadingToDestFile(file.getAbsolutePath()));
		runPendingDownloads();
		assertFalse(DownloadService2.isDownloadingToDestFile(file.getAbsolutePath()));
		assertArrayEquals(DownloadServiceTest.serverFile(), Files.readAllBytes(file.toPath()));

		// a file that never matches its checksum is given up after ten retries
		String url = System.getProperty("dictionary.offdict.url") + "/mobileDictionary/get?from=ar&dest=uk&version=1388534400000";
		String dest = new File(manage.getFilesDir(), "broken.dat").getAbsolutePath();
		new DownloadServiceDbHelper(manage).addTask(new DownloadTask(dest, url, dest, "0123456789abcdef0123456789abcdef", 1, 0, DownloadTask.DownloadTaskState.NEW, 0, true));
		int attempts = 0;
		while (DownloadService2.isDownloadingToDestFile(dest) && attempts < 20) {
			runPendingDownloads();
			attempts++;
		}
		assertEquals(11, attempts);
		assertFalse(new File(dest).exists());

		// a server whose answer to HEAD tells no size: the file is fetched and its checksum decides
		String audio = System.getProperty("dictionary.offdict.url") + "/audio/sontse.mp3";
		byte[] bytes = new URL(audio).openStream().readAllBytes();
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		new DownloadServiceDbHelper(manage).addTask(new DownloadTask(dest, audio, dest, md5, 1, 0, DownloadTask.DownloadTaskState.NEW, 0, false));
		runPendingDownloads();
		assertFalse(DownloadService2.isDownloadingToDestFile(dest));
		assertArrayEquals(bytes, Files.readAllBytes(new File(dest).toPath()));
	}
}
