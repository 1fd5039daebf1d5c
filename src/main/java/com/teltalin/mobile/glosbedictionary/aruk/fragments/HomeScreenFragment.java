/*
 * Shows the home screen's current dictionary status and keeps it current by redrawing it whenever
 * a dictionary-related bus event arrives. onCreateView inflates the layout and keeps the labels
 * and the download button in fields. It wires two buttons to open the settings and dictionary
 * management activities, then draws the status once. The four onEventMainThread handlers come
 * through the registration inherited from BaseEventBusAwareFragment, and each repeats that same
 * redraw on the main thread. Each time the fragment becomes visible again, a "home" screen view is
 * sent to analytics.
 */
package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.ManageDictionariesActivity;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.SettingsActivity;
import com.teltalin.mobile.glosbedictionary.aruk.events.DataProviderAvailabilityChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesInformationFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesStateChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.google.analytics.tracking.android.EasyTracker;

public class HomeScreenFragment extends BaseEventBusAwareFragment {

	private TextView currentDictionaryName;
	private Button downloadDictionaryBtn;
	private TextView onlineVersionUsedTv;
	private TextView newVersionAvailableTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_screen, container, false);
		currentDictionaryName = (TextView) view.findViewById(R.id.welcome_screen_dictionary_name);
		ImageButton changeDictionaryBtn = (ImageButton) view.findViewById(R.id.welcome_screen_dictionary_change_btn);
		downloadDictionaryBtn = (Button) view.findViewById(R.id.welcome_screen_dictionary_download_btn);
		onlineVersionUsedTv = (TextView) view.findViewById(R.id.welcome_screen_dictionary_online_used);
		newVersionAvailableTv = (TextView) view.findViewById(R.id.home_screen_new_version_available_message);

		changeDictionaryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				getActivity().startActivity(intent);
			}
		});
		downloadDictionaryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ManageDictionariesActivity.class);
				getActivity().startActivity(intent);
			}
		});

		// Events that arrive before this point are skipped because the fields are still null, so
		// the status is drawn here from the manager's current state.
		updateDictionaryStatusInfo();
		return view;
	}

	/**
	 * Like the three handlers below, this ignores the event's contents and re-reads everything
	 * from DictionariesManager.
	 */
	public void onEventMainThread(DictionaryChangedEvent e) {
		updateDictionaryStatusInfo();
	}

	public void onEventMainThread(DictionariesStateChangedEvent e) {
		updateDictionaryStatusInfo();
	}

	public void onEventMainThread(DataProviderAvailabilityChangedEvent e) {
		updateDictionaryStatusInfo();
	}

	public void onEventMainThread(DictionariesInformationFetchedEvent e) {
		updateDictionaryStatusInfo();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Only the change to visible is tracked; hiding the fragment sends nothing.
		if (!hidden)
			EasyTracker.getTracker().sendView("home");
		super.onHiddenChanged(hidden);
	}

	/**
	 * Builds the display from DictionariesManager rather than from an event payload. The guard
	 * makes it a no-op before onCreateView has set the fields or while the fragment is detached,
	 * and events can arrive in either state.
	 */
	private void updateDictionaryStatusInfo() {
		if (isAdded() && currentDictionaryName != null) {
			DictionaryDescriptor currentDict = DictionariesManager.getInstance().getCurrentDictionaryIfAvailable();
			DictionariesManager.getInstance().getCurrentDictionaryRemoteDescriptor();
			currentDictionaryName.setText(InfrastructureUtil.getCurrentDictionaryNameAndLocation());
			// The new-version notice is hidden first and shown again below only when a local
			// dictionary reports a newer version. It therefore never stays visible after a switch
			// to the no-local-dictionary case.
			newVersionAvailableTv.setVisibility(View.GONE);
			// A null descriptor means no local dictionary is available, so the download button and
			// the online-version notice are shown. Otherwise both are hidden.
			if (currentDict == null) {
				downloadDictionaryBtn.setVisibility(View.VISIBLE);
				onlineVersionUsedTv.setVisibility(View.VISIBLE);
			} else {
				downloadDictionaryBtn.setVisibility(View.GONE);
				onlineVersionUsedTv.setVisibility(View.GONE);
				if (currentDict.hasNewVersion())
					newVersionAvailableTv.setVisibility(View.VISIBLE);
			}
		}
	}
}
