package com.teltalin.mobile.glosbedictionary.aruk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadService2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part that Robolectric leaves to the caller: free disk
 * space, started services run, the main looper idled while the app's background work
 * finishes. Also reads what the screen shows.
 */
public class AppDriver {

	public static void registerFreeSpace(long bytes) {
		long blocks = bytes / 4096;
		for (String path : new String[] { Environment.getDataDirectory().getAbsolutePath(),
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() }) {
			ShadowStatFs.registerStats(path, (int) blocks, (int) blocks, (int) blocks);
		}
	}

	/** Runs the services the app started, as a phone would. */
	public static void runStartedServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (DownloadService2.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildIntentService(DownloadService2.class, intent).create().handleIntent().destroy();
			}
		}
	}

	/** Idles the main looper and runs started services until the condition holds. */
	public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}

	/** Lets the app's background work run for a while. */
	public static void settle(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, ms);
	}

	/** The texts a user sees under the view. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0)
				texts.add(text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}

	/** The options menu the window built for the activity's action bar. */
	public static Menu optionsMenu(Activity activity) {
		return findActionMenuView(activity.getWindow().getDecorView()).getMenu();
	}

	private static ActionMenuView findActionMenuView(View view) {
		if (view instanceof ActionMenuView)
			return (ActionMenuView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ActionMenuView found = findActionMenuView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Taps the menu item as a user can: only when it is shown. */
	public static boolean tapMenuItem(Activity activity, int id) {
		Menu menu = optionsMenu(activity);
		MenuItem item = menu.findItem(id);
		return item.isVisible() && menu.performIdentifierAction(id, 0);
	}

	/** Taps the row of the list that shows the text. */
	public static boolean tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (visibleTexts(row).contains(text))
				return list.performItemClick(row, i, adapter.getItemId(i));
		}
		return false;
	}

	/** The title, the subtitle and the texts of each fragment on the screen. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		com.actionbarsherlock.app.ActionBar bar = ((com.actionbarsherlock.app.SherlockFragmentActivity) activity).getSupportActionBar();
		sb.append("Title: ").append(bar.getTitle()).append('\n');
		sb.append("Subtitle: ").append(bar.getSubtitle()).append('\n');
		if (activity instanceof FragmentActivity) {
			for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
				appendFragment(sb, fragment, "");
			}
		}
		return sb.toString();
	}

	private static void appendFragment(StringBuilder sb, Fragment fragment, String indent) {
		if (fragment == null || fragment.getView() == null)
			return;
		sb.append(indent).append("[").append(fragment.getClass().getSimpleName()).append("]\n");
		for (String text : visibleTexts(fragment.getView())) {
			sb.append(indent).append("  ").append(text.replace('\n', ' ')).append('\n');
		}
		if (fragment.getChildFragmentManager().getFragments() != null) {
			for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
				appendFragment(sb, child, indent + "  ");
			}
		}
	}

	/** Types the phrase into the search box and presses the keyboard's search key. */
	public static void search(Activity activity, String phrase) {
		EditText searchBox = (EditText) activity.findViewById(R.id.searchBox_textEdit);
		searchBox.setText(phrase);
		searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The texts of each row of the list with the id, as scrolling through it shows them. */
	public static List<String> rows(Activity activity, int listId) {
		List<String> rows = new ArrayList<String>();
		ListView list = (ListView) activity.findViewById(listId);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			String row = TextUtils.join(" ", visibleTexts(adapter.getView(i, null, list)));
			if (row.length() > 0)
				rows.add(row);
		}
		return rows;
	}

	/** Waits until a row of the list with the id shows the text. */
	public static boolean waitForRow(final Activity activity, final int listId, final String text) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TextUtils.join("\n", rows(activity, listId)).contains(text);
			}
		}, 15000);
	}
}
