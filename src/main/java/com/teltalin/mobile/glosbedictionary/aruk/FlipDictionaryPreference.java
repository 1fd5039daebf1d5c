/*
 * Swaps the from and dest languages when clicked and shows the current dictionary name as its
 * summary. The summary is refreshed when built, when given its initial value and after each swap.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

public class FlipDictionaryPreference extends Preference
{
	public interface PreferenceAttributesChangedListener
	{
		public void onPreferenceAttributesChanged(Preference preference);
	}

	public FlipDictionaryPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		updateSummary();
	}

	@Override
	public void onClick()
	{
		// Swaps first, so the summary shows the new pair.
		InfrastructureUtil.flipLanguages();
		updateSummary();
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		updateSummary();
	}

	public void updateSummary()
	{
		this.setSummary(InfrastructureUtil.getCurrentDictionaryName());
	}
}
