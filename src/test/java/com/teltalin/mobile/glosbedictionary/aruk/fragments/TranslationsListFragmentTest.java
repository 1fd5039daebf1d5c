package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.events.LoadMorePhrasesEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.MorePhrasesLoadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhrasesFetchedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phrase list's rules for loading more phrases while it is scrolled. */
@RunWith(RobolectricTestRunner.class)
public class TranslationsListFragmentTest {
	private final List<String> asked = new ArrayList<String>();
	private ListView list;

	public void onEvent(LoadMorePhrasesEvent e) {
		asked.add((e.wordsAfterPhrase ? "after " : "before ") + e.phrase);
	}

	private static List<String> phrases(String prefix, int from, int to) {
		List<String> phrases = new ArrayList<String>();
		for (int i = from; i < to; i++)
			phrases.add(prefix + (100 + i));
		return phrases;
	}

	/**
	 * The list is scrolled to show the rows from the first on; returns the pages asked for since
	 * the last scroll.
	 */
	private String scroll(int first, int shown) {
		shadowOf(list).getOnScrollListener().onScroll(list, first, shown, list.getCount());
		String pages = asked.toString();
		asked.clear();
		return pages;
	}

	private void answer(boolean after, List<String> before, List<String> from) {
		EventBusService.postSticky(new MorePhrasesLoadedEvent(after, null, new Pair<List<String>, List<String>>(before, from)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Object phrase(int row) {
		return list.getItemAtPosition(row);
	}

	@Test
	public void moreIsAskedOnceWithinAScreenOfAnEndAndTheAnswerAdded() {
		ActivityController<SherlockFragmentActivity> controller = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		SherlockFragmentActivity activity = controller.get();
		TranslationsListFragment fragment = new TranslationsListFragment();
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, fragment).commit();
		fm.executePendingTransactions();
		EventBusService.register(this);
		EventBusService.postSticky(new PhrasesFetchedEvent(new Pair<List<String>, List<String>>(phrases("p", 0, 50), phrases("p", 50, 100))));
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(R.id.translationsList);
		// rows: a header, p100 to p199, a footer

		assertEquals("[]", scroll(81, 10));
		assertEquals("[after p199]", scroll(82, 10));
		assertEquals("[]", scroll(92, 10));
		// the answer starts with the phrase asked after
		answer(true, new ArrayList<String>(), phrases("p", 99, 102));
		assertEquals(Arrays.asList("p199", "p200", "p201"), Arrays.asList(phrase(100), phrase(101), phrase(102)));
		assertEquals("[after p201]", scroll(84, 10));
		answer(true, new ArrayList<String>(), phrases("p", 101, 102));
		assertEquals("[]", scroll(94, 10));
		assertEquals(104, list.getCount());

		assertEquals("[]", scroll(11, 10));
		assertEquals("[]", scroll(0, 10));
		assertEquals("[before p100]", scroll(10, 10));
		assertEquals("[]", scroll(1, 10));
		answer(false, phrases("o", 0, 2), new ArrayList<String>());
		assertEquals(Arrays.asList("o100", "o101", "p100"), Arrays.asList(phrase(1), phrase(2), phrase(3)));
		// p100 stays the first row shown, still within a screen of the top
		assertEquals(3, list.getFirstVisiblePosition());
		assertEquals("[before o100]", scroll(3, 10));
		answer(false, new ArrayList<String>(), new ArrayList<String>());
		assertEquals("[]", scroll(1, 10));
		assertEquals(106, list.getCount());

		// the footer's progress bar is tapped
		list.performItemClick(null, 105, 0);
		answer(true, new ArrayList<String>(), phrases("p", 101, 103));
		// the view is made anew, as on a return from the back stack: it shows the list as it was
		fm.beginTransaction().detach(fragment).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fragment).commit();
		fm.executePendingTransactions();
		list = (ListView) activity.findViewById(R.id.translationsList);
		assertEquals(Arrays.asList(107, "p202", View.GONE), Arrays.asList(list.getCount(), phrase(105),
				activity.findViewById(R.id.fragment_translation_list_waitingIndicator).getVisibility()));
		// the screen is turned: a fragment made anew shows the phrases first fetched
		list = (ListView) controller.recreate().get().findViewById(R.id.translationsList);
		assertEquals(Arrays.asList(102, "p100"), Arrays.asList(list.getCount(), phrase(1)));
	}
}
