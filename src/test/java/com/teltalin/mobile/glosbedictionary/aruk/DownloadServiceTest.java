/*
 * Checks that a download queued while offline resumes from the bytes already on disk once a
 * connectivity broadcast reports the network back. It also checks that a download still pending
 * when the app closes completes on the next start. The network helper switches the shadow
 * ConnectivityManager's active network, and serverFile fetches the expected bytes straight from
 * the server. Progress records what each DownloadProgressEvent reports, and finally the test
 * checks that the service's worker threads end.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadProgressEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** The download service resumes pending downloads when the network comes back and at start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Turns the network on or off and, when tell, broadcasts the change as the system does. */
	static void network(boolean on, boolean tell) {
		// Offline is modelled by a null active network. With tell false the state changes without
		// a broadcast, so only code that reads the state on its own notices.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		if (tell)
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The current pair's dictionary file as the server sends it. */
	static byte[] serverFile() throws Exception {
		// Built from the current pair's remote descriptor, so the bytes match what the app
		// downloads for that pair and version.
		DictionaryDescriptor d = DictionariesManager.getInstance().getCurrentDictionaryRemoteDescriptor();
		String url = System.getProperty("dictionary.offdict.url") + "/mobileDictionary/get?from=" + d.getIsoA() + "&dest=" + d.getIsoB() + "&version=" + d.getVersion();
		// The token is computed over the URL without it and appended as its last parameter.
		InputStream in = new URL(url + "&token=" + InfrastructureUtil.generateToken(url)).openStream();
		// The stream is closed whether or not reading succeeds.
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public static class Progress {
		final List<Long> fetched = new ArrayList<Long>();

		/**
		 * Registered on the event bus, it appends each event's count of bytes fetched since the
		 * download last resumed, in arrival order.
		 */
		public void onEvent(DownloadProgressEvent e) {
			fetched.add(e.getBytesSinceLastResume());
		}
	}

	/** Taps download on the screen and picks a storage while the network is off. */
	private static File downloadOffline(Activity manage) throws Exception {
		// The broadcast goes out before the tap, so the task is queued with no network and its row
		// offers Cancel.
		network(false, true);
		manage.findViewById(R.id.manage_dictionaries_download_btn).performClick();
		ManageDictionariesTest.chooseInternalStorage();
		assertTrue(ManageDictionariesTest.rows(manage).toString(), ManageDictionariesTest.rows(manage).contains("Cancel"));
		// The new file is the only one on the screen's list, in the internal storage just chosen.
		return new File(manage.getFilesDir(), ManageDictionariesTest.dictionaryFiles(manage).get(0));
	}

	@Test
	public void pendingDownloadResumesWhenTheNetworkComesBackAndAtStart() throws Exception {
		// 1L << 30 registers 1073741824 free bytes, enough that the space check does not hold the
		// task.
		AppDriver.registerFreeSpace(1L << 30);
		ActivityController<MainGlosbeDictionaryActivity> main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup();
		ActivityController<ManageDictionariesActivity> manage = ManageDictionariesTest.openManageScreen(main.get());
		byte[] whole = serverFile();
		Progress progress = new Progress();
		EventBusService.register(progress);

		// the first 10000 bytes came before the network went away
		File file = downloadOffline(manage.get());
		// Nothing was fetched offline, so the destination exists but is empty.
		assertEquals(0, file.length());
		FileOutputStream out = new FileOutputStream(file);
		// The first 10000 server bytes stand on disk as a partial download, so a resume must fetch
		// only the rest.
		out.write(whole, 0, 10000);
		out.close();
		// turned while offline, the screen can't fetch the dictionaries' information
		final TextView status = (TextView) manage.recreate().get().findViewById(R.id.manage_dictionaries_status);
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status.getText().toString().equals("Can't contact the server");
			}
		}, 5000);
		assertEquals("[Can't contact the server]", AppDriver.visibleTexts(status).toString());
		network(true, true);
		AppDriver.settle(100);
		// One event counting whole.length - 10000 bytes: for a 50000-byte file it would read
		// [40000]. This shows the download continued from byte 10000 rather than starting over.
		assertEquals("[" + (whole.length - 10000) + "]", progress.fetched.toString());
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		// The fourth of the rows' texts becomes Delete once the file is whole.
		assertEquals("Delete", ManageDictionariesTest.rows(manage.get()).get(3));

		// Deleting and confirming removes the finished file, so the second offline download starts
		// from nothing.
		manage.get().findViewById(R.id.manage_dictionaries_list_item_delete_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		file = downloadOffline(manage.get());
		// Both activities end with that download still pending.
		manage.pause().stop().destroy();
		main.pause().stop().destroy();

		// the app starts again with the network on
		network(true, false);
		MainGlosbeDictionaryActivity again = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// The pair is named local, so the file was completed during start and opened.
		ManageDictionariesTest.assertScreenShows(again, "[HomeScreenFragment]\n  Arabic-Ukrainian (local)\n");
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
		// each run of the service has ended its worker thread
		assertTrue(AppDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("IntentService[")), 2000));
	}
}
