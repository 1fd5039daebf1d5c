/*
 * Taps each item of the main screen's menu after an Arabic search. Online with no offline
 * dictionary, neither switch item is offered. Flipping the languages must retitle the bar and send
 * the server translate and phrase requests for the reversed pair. Settings, feedback (with and
 * without a mail app) and the keyboard picker are checked through started intents, a toast and a
 * shadow counter.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import standin.DictionaryServer;

/** The main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.PickerShadow.class)
public class MenuTest {
	/**
	 * Started once for the class; flip requests are read from its log.
	 */
	private static DictionaryServer server;

	/** Robolectric's InputMethodManager does not record the input method picker; this does. */
	@Implements(InputMethodManager.class)
	public static class PickerShadow extends ShadowInputMethodManager {
		/**
		 * Static, so it counts across every test run in this JVM; the check expects exactly one
		 * call.
		 */
		static int pickerShown;

		@Implementation
		protected void showInputMethodPicker() {
			pickerShown++;
		}
	}

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void everyMenuItemDoesWhatItSays() throws Exception {
		MainGlosbeDictionaryActivity activity = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		AppDriver.settle(300);
		EditText searchBox = (EditText) activity.findViewById(R.id.searchBox_textEdit);
		// The search is done before the menu taps, so flipping the languages has a phrase to
		// request again for the reversed pair.
		searchBox.setText("كتاب");
		searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		// online, with no offline dictionary: neither switch item is offered
		assertFalse(AppDriver.tapMenuItem(activity, R.id.action_switch_to_online));
		assertFalse(AppDriver.tapMenuItem(activity, R.id.action_switch_to_offline));

		assertTrue(AppDriver.tapMenuItem(activity, R.id.action_flip_languages));
		assertEquals("Ukrainian-Arabic", activity.getSupportActionBar().getTitle());
		// URL-encoded with UTF-8, the form in which the phrase appears in the server's logged
		// requests.
		final String phrase = URLEncoder.encode("كتاب", "UTF-8");
		// Both requests must carry from=uk and dest=ar, showing that the flip swapped the pair for
		// the translation and for the phrase list.
		assertTrue(AppDriver.waitFor(() -> server.getRequests().toString().contains("translate?phrase=" + phrase + "&from=uk&dest=ar")
				&& server.getRequests().toString().contains("phrases?query=" + phrase + "&from=uk&dest=ar&type=DEFAULT"), 5000));

		assertTrue(AppDriver.tapMenuItem(activity, R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		assertTrue(AppDriver.tapMenuItem(activity, R.id.action_feedback));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// no app can take it
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(AppDriver.tapMenuItem(activity, R.id.action_feedback));
		assertEquals(activity.getString(R.string.feedback_no_email), ShadowToast.getTextOfLatestToast());

		assertTrue(AppDriver.tapMenuItem(activity, R.id.action_change_keyboard));
		// The count is 1, so the keyboard item called showInputMethodPicker exactly once.
		assertEquals(1, PickerShadow.pickerShown);
	}
}
