/*
 * Lets the user pick the language for the preference key passed in the intent extra, showing it in
 * one of two tabs. POPULAR shows the local list of popular languages, narrowed by the adapter's
 * own filter as the user types. ALL starts empty; each query is posted as a GetLanguagesEvent, and
 * the LanguagesFetchedEvent reply replaces the list. List refreshes go through a Handler, so they
 * run later from the message queue. Tapping an item stores it as the from or dest language, chosen
 * by the key, and closes the screen.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.teltalin.mobile.glosbedictionary.aruk.adapters.LanguagesListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetLanguagesEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.LanguagesFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.LanguagesUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ChooseDictionaryActivity extends BaseEventBusAwareActivity implements ActionBar.TabListener {
	private String key;
	private ListView listView;
	private EditText filterEditText;
	
	private List<Language> languages;
	private LanguagesListAdapter adapter;
	
	/**
	 * Holds the selected tab; it decides whether typing filters locally or asks the event bus, and
	 * whether fetched replies are kept.
	 */
	private ViewType viewType = ViewType.POPULAR;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light_DarkActionBar);
		
		// Tabs are added before the layout is set; if a tab is selected during addTab,
		// onTabSelected can run while adapter and filterEditText are still null.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (ViewType viewType: ViewType.values()) {
			ActionBar.Tab tab = getSupportActionBar().newTab();
			tab.setText(viewType.getTextResource());
			tab.setTabListener(this);
			tab.setTag(viewType);
			getSupportActionBar().addTab(tab);
		}
		
		setContentView(R.layout.activity_choose_dictionary);
		listView = (ListView) findViewById(R.id.chooseDictionaryListView);
		filterEditText = (EditText) findViewById(R.id.chooseDictionaryListView_filter);
		// Only this first popular list is sorted; the list loaded again on a tab switch is used as
		// returned.
		languages = LanguagesUtils.getInstance().getMostPopularLanguages();
		Collections.sort(languages);
		
		// The adapter starts with no languages; updateLanguagesList below fills it once the key
		// has been read.
		adapter = new LanguagesListAdapter(this);
		listView.setAdapter(adapter);
		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onTextQueryChanged(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Language lang = (Language) adapter.getItem(position);
				// The key picks which language slot gets the choice; any other key is only logged,
				// and the screen still closes.
				if (key.equals("language_from"))
					InfrastructureUtil.setFromLanguage(lang);
				else if (key.equals("language_dest"))
					InfrastructureUtil.setDestLanguage(lang);
				else
					Log.e(ChooseDictionaryActivity.class.getName(), "Unknown key for a dictionary: " + key);
					
				finish();
			}
		});
		
		// Read before the first refresh, and only a click reads it, which can only come after
		// onCreate ends.
		key = getIntent().getStringExtra(ChooseDictionaryPreference.EXTRA_PREFERENCE_KEY);
		
		updateLanguagesList();
	}

	/**
	 * In ALL each change of text posts a fresh request, with no wait between keystrokes; in
	 * POPULAR the adapter filters the current list without the bus.
	 */
	private void onTextQueryChanged(String query) {
		if (viewType == ViewType.ALL) {
			EventBusService.post(new GetLanguagesEvent(query));
		} else if (viewType == ViewType.POPULAR) {
			adapter.getFilter().filter(query);
		}
	}
	
	/**
	 * Replies that arrive after the user has switched back to POPULAR are dropped so they cannot
	 * replace the popular list. They are taken on the main thread, as the tab switches are.
	 */
	public void onEventMainThread(LanguagesFetchedEvent languagesFetched) {
		if (viewType == ViewType.ALL) {
			this.languages = languagesFetched.getLanguages();
			// The refresh goes through the handler, as on a tab switch.
			updateLanguagesListHandler.sendEmptyMessage(0);
		}
	}

	// Refreshes the list on the thread that created the activity
	private Handler updateLanguagesListHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			updateLanguagesList();
		}
	};
	
	private void updateLanguagesList() {
		// Invalidated rather than changed, so the list view drops its old rows for the new list.
		adapter.setLanguages(languages);
		adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * The order of the values sets the order of the tabs, so POPULAR is added first.
	 */
	private enum ViewType {
		POPULAR(R.string.popular), ALL(R.string.all);
		
		private final int textResource;
		ViewType(int textResource) {
			this.textResource = textResource;
		}
		
		public int getTextResource() {
			return textResource;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
		// The tag was set to the ViewType when the tab was created in onCreate.
		viewType = (ViewType) tab.getTag();
		if (viewType == ViewType.POPULAR) {
			languages = LanguagesUtils.getInstance().getMostPopularLanguages();
			// Sent as a message, so updateLanguagesList runs later, after onCreate has built the
			// adapter, even when this runs during addTab.
			updateLanguagesListHandler.sendEmptyMessage(0);
		}
		else if (viewType == ViewType.ALL) {
			// ALL stays empty until a LanguagesFetchedEvent arrives for a query.
			languages = new ArrayList<Language>();
			updateLanguagesListHandler.sendEmptyMessage(0);
		}
		
		// Runs the current text again in the new tab; blank text is skipped, so switching to ALL
		// with an empty field sends no request and the list stays empty.
		if (filterEditText != null && StringUtils.isNotBlank(filterEditText.getText().toString())) {
			onTextQueryChanged(filterEditText.getText().toString());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The tracker gets the application context before the "choose dictionary" view is sent.
		EasyTracker.getInstance().setContext(this.getApplication());
		EasyTracker.getTracker().sendView("choose dictionary");
	}
}
