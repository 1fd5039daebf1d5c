package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** Answers are cached when the cache is on, up to the maximum entries. */
@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTest {
	private static final int DETAILS = R.id.phraseDetails_contentList;
	private static DictionaryServer server;
	private MainGlosbeDictionaryActivity activity;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Types the phrase, waits for its list to check it, then searches and waits for the details. */
	private void lookUp(final String phrase, String shown) throws Exception {
		((EditText) activity.findViewById(R.id.searchBox_textEdit)).setText(phrase);
		assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(R.id.translationsList);
				return phrase.equals(list.getItemAtPosition(list.getCheckedItemPosition()));
			}
		}, 15000));
		AppDriver.search(activity, phrase);
		assertTrue(AppDriver.waitForRow(activity, DETAILS, shown));
	}

	private int detailsAsked(String phrase) throws Exception {
		int count = 0;
		for (String request : new ArrayList<String>(server.getRequests()))
			if (request.startsWith("/mapi/translate?phrase=" + URLEncoder.encode(phrase, "UTF-8") + "&"))
				count++;
		return count;
	}

	@Test
	public void answersAreKeptUpToTheMaximumAndACachedPhraseShowsWithoutNetwork() throws Exception {
		activity = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		InfrastructureUtil.setCacheEnabled(true);
		InfrastructureUtil.setMaxCacheEntries(3);
		// of the answers, the list came first and is dropped; the details and the two pages the
		// list asks for at its ends are kept
		lookUp("مرحبا", "вітання при зустрічі");

		// the network goes down, and the data source is not chosen again: a phrase not kept
		// shows nothing, a kept one shows
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppDriver.search(activity, "كاتب");
		assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.rows(activity, DETAILS).isEmpty();
			}
		}, 15000));
		AppDriver.search(activity, "مرحبا");
		assertTrue(AppDriver.waitForRow(activity, DETAILS, "вітання при зустрічі"));
		assertEquals(1, detailsAsked("مرحبا"));

		// four more answers push the details of مرحبا out
		shadowOf(connectivity).setActiveNetworkInfo(network);
		lookUp("كاتب", "письменник");
		lookUp("شمس", "сонце");
		lookUp("مرحبا", "вітання при зустрічі");
		assertEquals(2, detailsAsked("مرحبا"));
	}
}
