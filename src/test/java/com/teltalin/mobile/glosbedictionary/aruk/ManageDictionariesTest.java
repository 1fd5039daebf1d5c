/*
 * Drives the offline dictionaries screen from the home page. The main activity's download button
 * opens it, and the test waits until DictionariesManager has fetched the remote descriptors. A
 * full download, an update to a newer published version and a delete are then checked against the
 * list rows, the dictionary files on disk and the home page. Before the tests, a relay is placed
 * between the app and the dictionary server. It holds back each answer body, so progress events
 * report a speed and a time left. RowsAtProgress takes a snapshot of the rows at each progress
 * event. A second test reuses one row view for four dictionaries and checks that no state leaks
 * between them.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.adapters.DictionariesListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor.State;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionaryErrorType;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadProgressEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** The offline dictionaries screen, opened from the home page. */
@RunWith(RobolectricTestRunner.class)
public class ManageDictionariesTest {
	/**
	 * Started once for the class; the relay set up in startServer forwards to it.
	 */
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = DictionaryServer.start();
		// downloads come through a slow link, so the screen has a speed and a time left to show
		final ServerSocket link = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// The upstream port must be read before the next line overwrites the property, because
		// afterwards only the relay's address is left.
		final int port = URI.create(System.getProperty("dictionary.offdict.url")).getPort();
		// Port 0 gave the relay a free port; from now on the app's downloads go to the relay
		// instead of the server.
		System.setProperty("dictionary.offdict.url", "http://127.0.0.1:" + link.getLocalPort());
		// One accept loop serves every connection. For each app socket it opens a new upstream
		// socket and starts two one-way pipes. The loop ends silently on the first exception, such
		// as a failed connect.
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket app = link.accept();
						Socket upstream = new Socket("127.0.0.1", port);
						// Requests go upstream unchanged, with no pause.
						pipe(app.getInputStream(), upstream.getOutputStream(), 0);
						// Answers are delayed for 1100 ms between their headers and their body.
						pipe(upstream.getInputStream(), app.getOutputStream(), 1100);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/** Copies in to out; with a pause, the body of each answer follows its headers after pauseMs. */
	private static void pipe(final InputStream in, final OutputStream out, final long pauseMs) {
		daemon(new Runnable() {
			public void run() {
				try {
					// A 64 KiB buffer (1 << 16 = 65536 bytes); each read chunk is handled on its
					// own.
					byte[] buffer = new byte[1 << 16];
					int count;
					while ((count = in.read(buffer)) > 0) {
						// ISO-8859-1 maps each byte to exactly one char, so an index in the text
						// is also a byte offset into the buffer.
						String text = new String(buffer, 0, count, "ISO-8859-1");
						// Here body is the number of bytes sent before the pause. With no pause it
						// is the whole chunk. For a chunk that starts an HTTP answer, it is the
						// end of the headers: for example, if the blank line is found at index 120
						// of a 500-byte chunk, 124 bytes go first and 376 follow after the pause.
						// Any other chunk gets 0, so all of it waits.
						int body = pauseMs == 0 ? count : text.startsWith("HTTP/") ? text.indexOf("\r\n\r\n") + 4 : 0;
						out.write(buffer, 0, body);
						out.flush();
						if (body < count) {
							Thread.sleep(pauseMs);
							out.write(buffer, body, count - body);
							out.flush();
						}
					}
					// Reached when read reports the end of the stream; closing passes that end on
					// to the other side.
					out.close();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Daemon threads, so that blocked relay threads cannot keep the JVM alive after the tests.
	 */
	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** What the dictionary rows show each time the download service reports progress. */
	public static class RowsAtProgress {
		/**
		 * One entry per progress event, in arrival order; the last one is the final state seen
		 * during the download.
		 */
		final List<String> shown = new ArrayList<String>();
		Activity screen;

		public void onEvent(DownloadProgressEvent e) {
			// Runs the UI work posted so far on the main looper, so the rows reflect this event
			// before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			shown.add(AppDriver.visibleTexts(screen.findViewById(R.id.manage_dictionaries_list)).toString());
		}
	}

	/** Taps the home page's download button and follows it to the offline dictionaries screen. */
	static ActivityController<ManageDictionariesActivity> openManageScreen(Activity main) throws Exception {
		main.findViewById(R.id.welcome_screen_dictionary_download_btn).performClick();
		// Builds the manage activity from the intent that the click recorded on the main activity,
		// so the screen receives exactly what the app sent.
		ActivityController<ManageDictionariesActivity> c = Robolectric.buildActivity(ManageDictionariesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		waitForInfo();
		return c;
	}

	private static void waitForInfo() throws Exception {
		// Polls for up to 5000 ms until the remote descriptors are fetched, so the rows read
		// afterwards are based on the server's information.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DictionariesManager.getInstance().getRemoteDescriptorsState() == DictionariesManager.RemoteDescriptorsState.FETCHED;
			}
		}, 5000);
	}

	/** Picks the internal memory in the storage dialog, then lets the started download service run. */
	static void chooseInternalStorage() throws Exception {
		// Relies on the storage choice being the latest dialog. It clicks each item whose label
		// begins with "Internal memory (".
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().startsWith("Internal memory ("))
				shadowOf(dialog).clickOnItem(i);
		AppDriver.settle(100);
	}

	/**
	 * Only names with the glosbeDict_ prefix are counted, so other files in the files directory
	 * are ignored.
	 */
	static List<String> dictionaryFiles(Context context) {
		List<String> names = new ArrayList<String>();
		for (String name : context.getFilesDir().list())
			if (name.startsWith("glosbeDict_"))
				names.add(name);
		return names;
	}

	static List<String> rows(Activity manage) {
		return AppDriver.visibleTexts(manage.findViewById(R.id.manage_dictionaries_list));
	}

	/** Asserts that the main screen comes to show the text. */
	static void assertScreenShows(final Activity main, final String text) throws Exception {
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.screen(main).contains(text);
			}
		}, 5000);
		// The result of waitFor is not checked; this assertion fails with the rendered screen as
		// its message if the text never came.
		assertTrue(AppDriver.screen(main), AppDriver.screen(main).contains(text));
	}

	@Test
	public void downloadsUpdatesAndDeletesTheCurrentPair() throws Exception {
		// Reports 1 GiB (1L << 30 = 1073741824 bytes) of free space, so the app has room for the
		// download.
		AppDriver.registerFreeSpace(1L << 30);
		ActivityController<MainGlosbeDictionaryActivity> mainController = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup();
		MainGlosbeDictionaryActivity main = mainController.get();
		ActivityController<ManageDictionariesActivity> controller = openManageScreen(main);
		ManageDictionariesActivity manage = controller.get();
		// Before any download, the list holds only the "Other dictionaries" row.
		assertEquals("[Other dictionaries]", rows(manage).toString());
		View download = manage.findViewById(R.id.manage_dictionaries_download_btn);
		assertTrue(AppDriver.visibleTexts(download).get(0).startsWith("Download Arabic-Ukrainian ("));

		RowsAtProgress progress = new RowsAtProgress();
		progress.screen = manage;
		// Registered before the click and unregistered after the download settles, so every
		// progress event of this download is captured.
		EventBusService.register(progress);
		download.performClick();
		chooseInternalStorage();
		EventBusService.unregister(progress);
		String last = progress.shown.get(progress.shown.size() - 1);
		// The last snapshot must still show the speed and time-left fields with values, which the
		// relay's pause makes possible.
		assertTrue(last, last.matches("\\[Arabic-Ukrainian Ukrainian-Arabic, .* KB, .*, Speed:, .*/s, Time left:, \\d+ s, Cancel, Other dictionaries\\]"));
		List<String> files = dictionaryFiles(manage);
		assertEquals(files.toString(), 1, files.size());
		// The file name carries the pair and the version number published by the server.
		assertTrue(files.get(0), files.get(0).startsWith("glosbeDict_ar-uk-1388534400000-"));
		List<String> rows = rows(manage);
		// Rows 1 and 2 are read back from the list itself, so only their place in the row is
		// checked and not their text.
		assertEquals("[Arabic-Ukrainian Ukrainian-Arabic, " + rows.get(1) + ", " + rows.get(2) + ", Delete, Other dictionaries]", rows.toString());
		assertEquals(View.GONE, download.getVisibility());
		assertScreenShows(main, "[HomeScreenFragment]\n  Arabic-Ukrainian (local)\n");

		// a newer version is published; the screen, turned, fetches the information again
		server.setDictionaryVersion(1435708800000L);
		// recreate replaces the activity instance, so the new one is read again and must fetch the
		// descriptors anew.
		manage = controller.recreate().get();
		waitForInfo();
		assertTrue(rows(manage).toString(), rows(manage).contains("A new version of the offline dictionary is available"));
		manage.findViewById(R.id.manage_dictionaries_list_item_update_btn).performClick();
		chooseInternalStorage();
		files = dictionaryFiles(manage);
		// The update leaves a single file, now carrying the new version number.
		assertEquals(files.toString(), 1, files.size());
		assertTrue(files.get(0), files.get(0).startsWith("glosbeDict_ar-uk-1435708800000-"));
		rows = rows(manage);
		assertEquals("[Arabic-Ukrainian Ukrainian-Arabic, " + rows.get(1) + ", " + rows.get(2) + ", Delete, Other dictionaries]", rows.toString());
		// The third text of the row is the dictionary's version, shown as a date-time text.
		assertTrue(rows.get(2), rows.get(2).startsWith("2015."));
		assertScreenShows(main, "[HomeScreenFragment]\n  Arabic-Ukrainian (local)\n");

		manage.findViewById(R.id.manage_dictionaries_list_item_delete_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("[Are you sure you want to delete this dictionary?, Cancel, Delete]", AppDriver.visibleTexts(confirm.getWindow().getDecorView()).toString());
		// The positive button is the one labelled Delete in the texts checked above.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle(100);
		assertEquals("[Other dictionaries]", rows(manage).toString());
		assertEquals(0, dictionaryFiles(manage).size());
		assertEquals(View.VISIBLE, manage.findViewById(R.id.manage_dictionaries_download_btn).getVisibility());
		assertScreenShows(main, "[HomeScreenFragment]\n  Arabic-Ukrainian (Internet)\n  Online dictionary is used\n  Download offline dictionary\n");

		// back: the main screen resumes before this one is destroyed, and keeps the current context
		mainController.pause();
		controller.pause();
		mainController.resume();
		controller.stop().destroy();
		assertSame(main, InfrastructureUtil.getCurrentContext());
	}

	@Test
	public void aRowViewReusedForAnotherDictionaryShowsOnlyThatOne() throws Exception {
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// Four descriptors of 2048 bytes, shown as 2.00 KB, in the states error, downloading,
		// downloaded and downloaded, all at version 1.
		DictionariesListAdapter adapter = new DictionariesListAdapter(main);
		String[][] pairs = { { "ar", "uk" }, { "en", "uk" }, { "de", "en" }, { "fr", "uk" } };
		State[] states = { State.ERROR, State.DOWNLOADING, State.DOWNLOADED, State.DOWNLOADED };
		List<DictionaryDescriptor> dictionaries = new ArrayList<DictionaryDescriptor>();
		for (int i = 0; i < 4; i++) {
			dictionaries.add(new DictionaryDescriptor(pairs[i][0], pairs[i][1], 2048, 0, null, "", 1, states[i], DictionaryErrorType.CONNECTION_ERROR));
			adapter.addItem(dictionaries.get(i));
		}
		// Only the third dictionary gets a remote descriptor at version 2, so only its row offers
		// the update.
		dictionaries.get(2).setRemoteDescriptor(new DictionaryDescriptor("de", "en", 2048, 0, null, "", 2, State.DOWNLOADED, null));
		ListView list = new ListView(main);
		View row = null;
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			// The view returned for each position is passed back as the convertView for the next
			// one, so a single row view is reused for all four.
			row = adapter.getView(i, row, list);
			shadowOf(Looper.getMainLooper()).idle();
			shown.add(AppDriver.visibleTexts(row).toString());
		}
		// the download of the dictionary the row showed before goes on
		dictionaries.get(1).notifyAboutChanges();
		// After the notification, the row now shows the French dictionary and must not switch back
		// to the English download; the fifth expected entry equals the fourth.
		shadowOf(Looper.getMainLooper()).idle();
		shown.add(AppDriver.visibleTexts(row).toString());
		String[] expected = { "Arabic-Ukrainian Ukrainian-Arabic, 2.00 KB, V, Can't contact the server, Delete",
				"English-Ukrainian Ukrainian-English, 2.00 KB, V, Speed:, Time left:, Cancel",
				"German-English English-German, 2.00 KB, V, A new version of the offline dictionary is available, Update, Delete",
				"French-Ukrainian Ukrainian-French, 2.00 KB, V, Delete", "French-Ukrainian Ukrainian-French, 2.00 KB, V, Delete" };
		// The regex replaces each date-time text (four digits, a dot, digits and dots, a space,
		// then digits and colons) with V, so the check does not depend on when it runs.
		assertEquals("[" + TextUtils.join("]\n[", expected) + "]", TextUtils.join("\n", shown).replaceAll("\\d{4}\\.[\\d.]+ [\\d:]+", "V"));
	}
}
