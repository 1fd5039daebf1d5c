/*
 * A Robolectric test of the main menu's two switch items after a dictionary has been downloaded to
 * internal storage, with a DictionaryServer running for the class. assertSource waits for the
 * action bar subtitle to name the source, then checks that exactly one of the switch items is
 * visible. The test taps between the sources and finally turns online off in the settings screen,
 * which it opens from the menu's started intent.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.helpers.FsSpaceInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DictionaryServer;

/** Which of the menu's switch items shows, and what a tap on it does, with a downloaded dictionary. */
@RunWith(RobolectricTestRunner.class)
public class SwitchItemsTest {
	private static DictionaryServer server;
	private MainGlosbeDictionaryActivity main;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private void assertSource(String source, boolean switchToOnline) throws Exception {
		// The subtitle ends with the source in brackets, such as "(local)", "(Internet)" or
		// "(none)".
		assertTrue(AppDriver.waitFor(() -> main.getSupportActionBar().getSubtitle().toString().endsWith("(" + source + ")"), 5000));
		// The two items are checked against opposite values, so exactly one of them is visible.
		assertEquals(switchToOnline, AppDriver.optionsMenu(main).findItem(R.id.action_switch_to_online).isVisible());
		assertEquals(!switchToOnline, AppDriver.optionsMenu(main).findItem(R.id.action_switch_to_offline).isVisible());
	}

	@Test
	public void theSwitchItemLeadsToTheOtherSource() throws Exception {
		// 1L << 30 is 1073741824, which is registered as free space before the download below.
		AppDriver.registerFreeSpace(1L << 30);
		main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// The download needs the remote descriptor of the current pair, so the test waits for it
		// first.
		assertTrue(AppDriver.waitFor(() -> DictionariesManager.getInstance().getCurrentDictionaryRemoteDescriptor() != null, 5000));
		DictionariesManager.getInstance().downloadDictionary(FsSpaceInfo.StorageMediaType.INTERNAL);
		// Right after the download the source is local, and only the switch to online is offered.
		assertSource("local", true);

		assertTrue(AppDriver.tapMenuItem(main, R.id.action_switch_to_online));
		assertSource("Internet", false);
		assertTrue(AppDriver.tapMenuItem(main, R.id.action_switch_to_offline));
		assertSource("local", true);

		// offline off, then online off in the settings: both rules hold, and the online one wins
		assertTrue(AppDriver.tapMenuItem(main, R.id.action_switch_to_online));
		AppDriver.tapMenuItem(main, R.id.action_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(AppDriver.tapRow(settings.getListView(), "Use online dictionary"));
		// With offline turned off by the switch and online off in the settings, there is no
		// source, yet the switch-to-online item is still shown.
		assertSource("none", true);
	}
}
