package com.teltalin.mobile.glosbedictionary.aruk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesStateChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

/**
 * Shows the preferences: the two languages, the flip, and the data source and cache switches.
 * A change of a data source switch is announced like InfrastructureUtil's force methods do, so the
 * data source is chosen again.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements
		ChooseDictionaryPreference.PreferenceAttributesChangedListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String FLIP_DICTIONARY_PREF = "flip_dictionary";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onPreferenceAttributesChanged(Preference preference) {
		FlipDictionaryPreference flipPreference = (FlipDictionaryPreference) findPreference(FLIP_DICTIONARY_PREF);
		if (flipPreference != null)
			flipPreference.updateSummary();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (InfrastructureUtil.USE_ONLINE_DICTIONARY.equals(key) || InfrastructureUtil.USE_OFFLINE_DICTIONARY.equals(key))
			EventBusService.post(new DictionariesStateChangedEvent());
	}
}
