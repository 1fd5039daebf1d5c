/*
 * Checks the single-pane GlosbeActivity. A sticky list event shows the translations list, and a
 * sticky details event replaces it with the details. Going back restores the details with a fresh
 * view whose earlier list adapter has left the event bus. It then runs three options-menu items:
 * settings, a feedback mail chooser and flipping the languages.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhrasesListEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.DictionaryServer;

/** The single-pane screen swaps the list and the details and has the menu. */
@RunWith(RobolectricTestRunner.class)
public class GlosbeActivityTest {
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Polls for up to 5000 ms while the fragments fill their views. Callers assert the result with
	 * the current screen dump as the failure message.
	 */
	private static boolean shows(final GlosbeActivity activity, final String text) throws Exception {
		return AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.screen(activity).contains(text);
			}
		}, 5000);
	}

	@Test
	public void swapsListAndDetailsAndMenuWorks() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlosbeActivity.class);
		GlosbeActivity activity = Robolectric.buildActivity(GlosbeActivity.class, intent).setup().get();
		EventBusService.postSticky(new GetPhrasesListEvent("كتاب"));
		// A screen dump lists each fragment as its class name in brackets, followed by its visible
		// texts, each indented by two spaces.
		assertTrue(AppDriver.screen(activity), shows(activity, "[TranslationsListFragment]\n  قمر\n  كاتب\n  كتاب"));

		EventBusService.postSticky(new GetPhraseDetailsEvent("كتاب"));
		assertTrue(AppDriver.screen(activity), shows(activity, "[PhraseDetailsFragment]\n  كتاب\n  Gender: (masculine)"));
		assertFalse(AppDriver.screen(activity).contains("[TranslationsListFragment]"));
		// getAdapter returns the header wrapper, so the wrapped adapter is the object whose
		// registration is checked after going back.
		Object shownBefore = ((HeaderViewListAdapter) ((ListView) activity.findViewById(R.id.phraseDetails_contentList)).getAdapter()).getWrappedAdapter();
		EventBusService.postSticky(new GetPhrasesListEvent("كتاب"));
		assertTrue(AppDriver.screen(activity), shows(activity, "[TranslationsListFragment]\n  قمر"));
		// the details come back from the back stack with a view made anew; the list of their
		// earlier view no longer takes events
		activity.onBackPressed();
		assertTrue(AppDriver.screen(activity), shows(activity, "[PhraseDetailsFragment]\n  كتاب"));
		// The bus is a private static field of EventBusService, so reflection reads it to ask
		// whether the old adapter is still a subscriber.
		Field bus = EventBusService.class.getDeclaredField("eventBus");
		bus.setAccessible(true);
		assertFalse(((EventBus) bus.get(null)).isRegistered(shownBefore));

		Window window = activity.getWindow();
		// Runs the menu item as a tap would. The true result means the activity handled it.
		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_feedback, 0));
		// Feedback starts a chooser. The mail intent travels as its EXTRA_INTENT, a send of type
		// message/rfc822.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_flip_languages, 0));
		// After flipping, the title shows the pair reversed, and the source is still the Internet.
		assertTrue(shows(activity, "Title: Ukrainian-Arabic (Internet)"));
	}
}
