/*
 * A Robolectric test of SettingsActivity, opened from the main screen's menu while a
 * DictionaryServer runs for the class. The test first searches for a phrase so that the translate
 * request for the ar→uk pair exists. It then reads the next started intent to build the settings
 * screen and taps its rows by title: the chooser intent, the language flip, the cache switch and
 * the online switch. Each change is checked through the request log, the preference texts, or the
 * main screen's action bar title and subtitle.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Arrays;

import standin.DictionaryServer;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void settingsChangeThePairAndTheSources() throws Exception {
		final MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		AppDriver.settle(300);
		EditText searchBox = (EditText) main.findViewById(R.id.searchBox_textEdit);
		searchBox.setText("كتاب");
		searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// This string names the ar→uk pair, so it matches only requests made while Arabic is the
		// source language.
		final String translate = "translate?phrase=" + URLEncoder.encode("كتاب", "UTF-8") + "&from=ar&dest=uk";
		assertTrue(AppDriver.waitFor(() -> server.getRequests().toString().contains(translate), 5000));
		AppDriver.tapMenuItem(main, R.id.action_settings);
		// The settings screen is built from the intent the menu tap started, so it receives
		// exactly what the main screen sent.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView prefs = settings.getListView();

		assertTrue(AppDriver.tapRow(prefs, "Translate from"));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChooseDictionaryActivity.class.getName(), chooser.getComponent().getClassName());
		// The chooser is told which preference it edits through EXTRA_PREFERENCE_KEY.
		assertEquals("language_from", chooser.getStringExtra(ChooseDictionaryPreference.EXTRA_PREFERENCE_KEY));

		assertTrue(AppDriver.tapRow(prefs, "Flip languages"));
		// The first six texts are the titles with their summaries. After the flip, the from and to
		// languages swap and the pair reads Ukrainian-Arabic, which the main screen's title shows
		// too.
		assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(prefs).subList(0, 6).equals(
				Arrays.asList("Translate from", "Ukrainian", "Translate to", "Arabic", "Flip languages", "Ukrainian-Arabic")), 5000));
		assertEquals("Ukrainian-Arabic", main.getSupportActionBar().getTitle());

		// with the cache off, flipping back asks the server again instead of the cache
		assertTrue(AppDriver.tapRow(prefs, "Cache answers"));
		// Clearing the log leaves only requests made by the second flip, which returns the pair to
		// ar→uk.
		server.getRequests().clear();
		assertTrue(AppDriver.tapRow(prefs, "Flip languages"));
		assertTrue(AppDriver.waitFor(() -> server.getRequests().toString().contains(translate), 5000));

		// online off, and no offline dictionary: no data source
		assertTrue(AppDriver.tapRow(prefs, "Use online dictionary"));
		// The subtitle ends with the data source in brackets; with online off and no offline
		// dictionary, it is "(none)".
		assertTrue(AppDriver.waitFor(() -> main.getSupportActionBar().getSubtitle().toString().endsWith("(none)"), 5000));
	}
}
