/*
 * Checks the language preferences. After the stored pair is removed, opening SettingsActivity
 * writes back ar and uk, and each preference's summary names its language in the default locale's
 * language. A second SettingsActivity is built after the destination changes to de and the locale
 * to Ukrainian. It shows Ukrainian names, and the flip_dictionary summary joins both names with a
 * hyphen.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import standin.DictionaryServer;

/** The language preferences: their defaults, and a summary naming the stored language in the device's language. */
@RunWith(RobolectricTestRunner.class)
public class ChooseDictionaryPreferenceTest {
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
	public void defaultsAndSummaries() throws Exception {
		// The main activity is built before the keys are removed, so the defaults checked below
		// are the ones SettingsActivity writes itself.
		Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().remove("language_from").remove("language_dest").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("ar", prefs.getString("language_from", null));
		assertEquals("uk", prefs.getString("language_dest", null));
		assertEquals("Arabic", settings.findPreference("language_from").getSummary());
		assertEquals("Ukrainian", settings.findPreference("language_dest").getSummary());

		prefs.edit().putString("language_dest", "de").commit();
		// Only the activity built after this call is expected to show Ukrainian names. The earlier
		// instance is replaced, not reused.
		Locale.setDefault(new Locale("uk"));
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Арабська", settings.findPreference("language_from").getSummary());
		assertEquals("Німецька", settings.findPreference("language_dest").getSummary());
		assertEquals("Арабська-Німецька", settings.findPreference("flip_dictionary").getSummary());
	}
}
