/*
 * On an extra-large landscape configuration, typing a word shows the translations list and the
 * phrase's paged details side by side. Both sit in a TwoPanelListDetailsFragment on the main
 * pager's second page. The test then finds the details row for the image at pos 1 and clicks it.
 * It checks that the images pager moves while the main pager stays on the same page.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** On a large screen the list and the details share one page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LargeScreenTest {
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
	public void typingShowsListBesideFirstDetailsAndImageTapPagesToIt() throws Exception {
		final MainGlosbeDictionaryActivity activity = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		AppDriver.settle(300);
		((EditText) activity.findViewById(R.id.searchBox_textEdit)).setText("كتاب");
		// The IPA line appears only once the typed word's details have loaded. The test polls for
		// it for up to 5000 ms.
		assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.screen(activity).contains("Pronunciation: (IPA [kiˈtaːb])");
			}
		}, 5000));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Typing moves the two-page main pager to its second page, the list and details.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		String screen = AppDriver.screen(activity);
		assertTrue(screen, screen.contains("[TwoPanelListDetailsFragment]"));
		assertTrue(screen, screen.contains("  [TranslationsListFragment]\n    بيت"));
		// The paged details show a Details heading followed by an image row.
		assertTrue(screen, screen.contains("  [PhraseDetailsPagedFragment]\n    Details\n    Image \"книга\""));

		ListView details = (ListView) activity.findViewById(R.id.phraseDetails_contentList);
		ViewPager imagesPager = (ViewPager) activity.findViewById(R.id.phrase_details_images_pager);
		assertEquals(0, imagesPager.getCurrentItem());
		int image = 0;
		// The details rows are of mixed types, so each one is checked with instanceof before its
		// pos is read.
		while (!(details.getItemAtPosition(image) instanceof PhraseImage) || ((PhraseImage) details.getItemAtPosition(image)).getPos() != 1)
			image++;
		// getChildAt reaches only rows that have views, so the row is scrolled into view first.
		details.setSelection(image);
		AppDriver.settle(100);
		// A child's index is its adapter position minus the first visible position.
		View row = details.getChildAt(image - details.getFirstVisiblePosition());
		assertTrue(row.getTag() instanceof PhraseImage);
		// The click goes through the ListView's item listener, as a tap would.
		details.performItemClick(row, image, 0);
		AppDriver.settle(100);
		assertEquals(2, imagesPager.getCurrentItem());
		assertEquals(1, pager.getCurrentItem());
	}
}
