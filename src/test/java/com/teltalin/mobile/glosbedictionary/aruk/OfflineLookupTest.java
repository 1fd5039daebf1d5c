/*
 * Downloads the ar-uk dictionary through the manage screen, closes that screen and turns the
 * network off. It then looks up a phrase and checks that the details, the phrase list and the
 * local source label appear. The server's request count must not change during the lookup. Once
 * the network is back, the details list's last view, "Check online", must become visible, and a
 * click must send a translate request to the server.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** With the dictionary downloaded, phrases are looked up in the file without the network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLookupTest {
	/**
	 * Serves the download and the later online check; its request log shows whether the lookup
	 * used the network.
	 */
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Types the phrase in the search box and presses search. */
	static void lookUp(Activity main, String phrase) {
		// lookUp is also used by the offline reader and old-file tests in this package.
		EditText searchBox = (EditText) main.findViewById(R.id.searchBox_textEdit);
		searchBox.setText(phrase);
		searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void listAndDetailsComeFromTheFileWithoutNetwork() throws Exception {
		// Reports 1 GiB of free space so the download is allowed.
		AppDriver.registerFreeSpace(1L << 30);
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		ActivityController<ManageDictionariesActivity> manage = ManageDictionariesTest.openManageScreen(main);
		manage.get().findViewById(R.id.manage_dictionaries_download_btn).performClick();
		ManageDictionariesTest.chooseInternalStorage();
		// The manage screen is fully torn down before the network changes, so only the main
		// activity is left to react.
		manage.pause().stop().destroy();

		// Turns the network off, so the following lookup has to be served from the file.
		DownloadServiceTest.network(false, true);
		// A snapshot of the request count; the check after the lookup compares against it, and the
		// later online check reads the request at this index.
		int requests = server.getRequests().size();
		lookUp(main, "كتاب");
		ManageDictionariesTest.assertScreenShows(main, "[PhraseDetailsFragment]\n  كتاب\n  книга\n  {ar} مجموعة أوراق مطبوعة ومجلدة\n"
				+ "  {uk} друковане видання у вигляді зшитих аркушів\n  {ar} جزء من عمل كبير\n  {uk} частина великого твору\n  Samira\n  книжка\n");
		ManageDictionariesTest.assertScreenShows(main, "[TranslationsListFragment]\n  كاتب\n  كتاب\n  ماء\n  مرحبا\n  مكتبة\n");
		ManageDictionariesTest.assertScreenShows(main, "Dictionary ar-uk (local)\n");
		assertEquals(server.getRequests().toString(), requests, server.getRequests().size());
		ListView details = (ListView) main.findViewById(R.id.phraseDetails_contentList);
		// The last item of the details list is the "Check online" view; it stays hidden while
		// there is no network.
		final View checkOnline = details.getAdapter().getView(details.getCount() - 1, null, details);
		assertEquals(View.GONE, checkOnline.getVisibility());

		// with the network back, "Check online" asks the server
		DownloadServiceTest.network(true, true);
		// The same view object is polled, so it must be updated in place when the network returns.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return checkOnline.getVisibility() == View.VISIBLE;
			}
		}, 5000);
		assertEquals("[Check online]", AppDriver.visibleTexts(checkOnline).toString());
		checkOnline.performClick();
		ManageDictionariesTest.assertScreenShows(main, "[PhraseDetailsFragment]\n  كتاب\n  Gender: (masculine); Part of speech: (noun)");
		// The first request after the snapshot is the translate call for the URL-encoded phrase.
		assertTrue(server.getRequests().get(requests).startsWith("/mapi/translate?phrase=%D9%83%D8%AA%D8%A7%D8%A8&"));
	}
}
