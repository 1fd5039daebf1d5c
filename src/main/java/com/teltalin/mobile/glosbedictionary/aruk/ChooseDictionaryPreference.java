/*
 * Shows in a settings row the language stored under this preference's key and opens
 * ChooseDictionaryActivity when clicked, passing that key. When the stored value for the key
 * changes in the default shared preferences, the row reloads it, updates its summary, and tells
 * the hosting context if that context implements PreferenceAttributesChangedListener. The summary
 * is the language's local name, or its English name when the local name is null.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.util.LanguagesUtils;

public class ChooseDictionaryPreference extends Preference implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * ChooseDictionaryActivity reads the preference key from this extra to know which language
	 * slot to set.
	 */
	public static final String EXTRA_PREFERENCE_KEY = "PREFERENCE_KEY";
	/**
	 * Used when nothing is stored yet for the key.
	 */
	public static final String DEFAULT_VALUE = "ar";
	
	public interface PreferenceAttributesChangedListener {
		public void onPreferenceAttributesChanged(Preference preference);
	}
	
	private String currentValue = DEFAULT_VALUE;
	private PreferenceAttributesChangedListener changeListener;
	
	public ChooseDictionaryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Listens to the whole default shared preferences, so a language saved elsewhere under
		// this key updates the row.
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);
		// The listener is optional; it is set only when the hosting context implements the
		// interface.
		if(context instanceof PreferenceAttributesChangedListener)
			changeListener = (PreferenceAttributesChangedListener) context;
	}

	@Override
	public void onClick() {
		Intent intent = new Intent(getContext(), ChooseDictionaryActivity.class);
		intent.putExtra(EXTRA_PREFERENCE_KEY, this.getKey());
		getContext().startActivity(intent);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index)
	{
		return typedArray.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// When not restoring, the stored value is replaced by a fixed code, "ar" for key
		// "language_from" and "uk" for any other key, and persisted.
		currentValue = this.getPersistedString(DEFAULT_VALUE);
		if (!restorePersistedValue) {
			if (this.getKey().equals("language_from"))
				currentValue = "ar";
			else
				currentValue = "uk";
			this.persistString(currentValue);
		}
		updateSummary();
	}

	public void updateSummary() {
		// The ISO code is turned into a Language; its local name is preferred for the summary.
		Language currentLang = LanguagesUtils.getInstance().getLanguageForIsoCode(currentValue);
		String summary = currentLang.getLocalName();
		if (summary == null)
			summary = currentLang.getEnglishName();
		this.setSummary(summary);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The listener fires for every key, so changes to other keys are ignored.
		if (key.equals(this.getKey())) {
			currentValue = sharedPreferences.getString(key, ChooseDictionaryPreference.DEFAULT_VALUE);
			updateSummary();
			if (changeListener != null)
				changeListener.onPreferenceAttributesChanged(this);
		}
	}

}
