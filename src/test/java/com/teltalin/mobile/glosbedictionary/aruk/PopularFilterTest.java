/*
 * A Robolectric test of the Popular tab of ChooseDictionaryActivity, opened for the
 * "language_from" preference while a DictionaryServer runs for the class. shown reads the local
 * name of each language in the list adapter, in order. assertShown types into the filter box,
 * waits for the list to change, and compares the result. Case does not matter in the match, only
 * the start of a name counts, and blank input leaves every language in place.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.model.Language;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DictionaryServer;

/** The Popular tab of the language chooser: the bundled languages whose name starts with the text typed. */
@RunWith(RobolectricTestRunner.class)
public class PopularFilterTest {
	private static DictionaryServer server;
	private ListView list;
	private EditText filter;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Every adapter item is cast to Language, so the list must hold only languages.
	 */
	private List<String> shown() {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Language) adapter.getItem(i)).getLocalName());
		return names;
	}

	/**
	 * The result of waitFor is ignored; the assertEquals after it reports the expected and actual
	 * lists when the wait times out.
	 */
	private void assertShown(String typed, List<String> names) throws Exception {
		filter.setText(typed);
		AppDriver.waitFor(() -> shown().equals(names), 5000);
		assertEquals(names, shown());
	}

	@Test
	public void popularFiltersByNamePrefix() throws Exception {
		// The main screen is set up before the chooser is built.
		Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseDictionaryActivity.class)
				.putExtra(ChooseDictionaryPreference.EXTRA_PREFERENCE_KEY, "language_from");
		ChooseDictionaryActivity chooser = Robolectric.buildActivity(ChooseDictionaryActivity.class, intent).setup().get();
		list = (ListView) chooser.findViewById(R.id.chooseDictionaryListView);
		filter = (EditText) chooser.findViewById(R.id.chooseDictionaryListView_filter);
		List<String> all = Arrays.asList("Arabic", "Chinese", "Czech", "Dutch", "English", "French", "German", "Italian",
				"Japanese", "Polish", "Portuguese", "Russian", "Spanish", "Turkish", "Ukrainian");
		assertEquals(all, shown());

		assertShown("p", Arrays.asList("Polish", "Portuguese"));
		assertShown("GER", Arrays.asList("German"));
		// the start of the name only
		assertShown("man", new ArrayList<String>());
		// Text made only of spaces shows the full list, as if nothing were typed.
		assertShown("  ", all);
	}
}
