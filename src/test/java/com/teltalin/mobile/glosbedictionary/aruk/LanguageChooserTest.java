/*
 * Follows the app's own navigation: the home screen's change button opens SettingsActivity, and
 * its Translate to row opens ChooseDictionaryActivity. A typed filter lists matching languages in
 * both action-bar tabs, and the second tab asks the server with the query and the locale. Tapping
 * a language closes the chooser and updates the main title and the settings' texts. A language
 * given as JSON with names keyed by three-letter code still gets its English name in the title.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.DictionaryServer;

/** The language chooser, reached from the home page through the settings. */
@RunWith(RobolectricTestRunner.class)
public class LanguageChooserTest {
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
	public void bothTabsListLanguagesAndATapPicksOne() throws Exception {
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// Lets start-up work settle for 300 ms before the first tap.
		AppDriver.settle(300);
		main.findViewById(R.id.welcome_screen_dictionary_change_btn).performClick();
		// Each activity is built from the intent the previous one started, so the chain is the one
		// a user would take.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(AppDriver.tapRow(settings.getListView(), "Translate to"));
		ChooseDictionaryActivity chooser = Robolectric.buildActivity(ChooseDictionaryActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) chooser.findViewById(R.id.chooseDictionaryListView);

		((EditText) chooser.findViewById(R.id.chooseDictionaryListView_filter)).setText("p");
		// With filter p the first tab lists Polish and Portuguese. Each language takes two rows:
		// its name, then its code with the name.
		assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(list).equals(
				Arrays.asList("Polish", "pl - Polish", "Portuguese", "pt - Portuguese")), 5000));

		ActionBar bar = chooser.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(list).equals(
				Arrays.asList("Persian", "fa - Persian", "Polish", "pl - Polish", "Portuguese", "pt - Portuguese")), 5000));
		// The second tab's list, which adds Persian, comes from the server queried with the filter
		// text and the locale.
		assertTrue(server.getRequests().toString().contains("/mapi/getLanguages?query=p&locale=en"));

		assertTrue(AppDriver.tapRow(list, "Persian"));
		// A single tap both picks the language and finishes the chooser.
		assertTrue(chooser.isFinishing());
		assertEquals("Arabic-Persian", main.getSupportActionBar().getTitle());
		assertTrue(AppDriver.waitFor(() -> AppDriver.visibleTexts(settings.getListView()).containsAll(
				Arrays.asList("Persian", "Arabic-Persian")), 5000));

		// a language whose names are keyed by ISO code shows the name in the app's language
		InfrastructureUtil.setDestLanguage(new Language("{code:'kl',iso:'klg',names:{eng:'Klingon'}}"));
		assertEquals("Arabic-Klingon", main.getSupportActionBar().getTitle());
	}
}
