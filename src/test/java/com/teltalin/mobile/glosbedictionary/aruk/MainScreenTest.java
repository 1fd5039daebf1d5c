/*
 * Checks the main screen right after startup. A DictionaryServer is started once for the class,
 * and the main activity is built and given a short settle. The test then checks that the action
 * bar shows the Arabic-Ukrainian pair with the Internet as its source. On the home page the
 * download button and the online-used notice must be visible, and the new-version message hidden.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DictionaryServer;

/** The main screen opens on the home page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Shared by every test in the class; it is started before the first test and stopped after the
	 * last.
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

	@Test
	public void startShowsThePairTheSourceAndTheHomePage() throws Exception {
		MainGlosbeDictionaryActivity activity = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// Lets work started during setup run, so the title and views are read in their settled
		// state and not half built.
		AppDriver.settle(300);

		assertEquals("Arabic-Ukrainian", activity.getSupportActionBar().getTitle());
		assertEquals(activity.getString(R.string.app_name) + " (Internet)", activity.getSupportActionBar().getSubtitle());
		String screen = AppDriver.screen(activity);
		// AppDriver.screen renders each fragment as its bracketed class name followed by indented
		// lines of its visible text, as this expected string shows.
		assertTrue(screen, screen.contains("[HomeScreenFragment]\n  Arabic-Ukrainian (Internet)"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_screen_dictionary_download_btn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_screen_dictionary_online_used).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.home_screen_new_version_available_message).getVisibility());
	}
}
