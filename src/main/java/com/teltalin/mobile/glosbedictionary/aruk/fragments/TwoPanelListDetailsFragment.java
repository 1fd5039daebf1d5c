package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.teltalin.mobile.glosbedictionary.aruk.R;

/**
 * Large-screen page holding the phrase list beside the details pager (details, then images).
 * Nested fragments can't come from layout tags, so both are added through the child fragment
 * manager.
 */
public class TwoPanelListDetailsFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_two_panel_list_details, container, false);
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.two_panel_list_container, new TranslationsListFragment())
					.add(R.id.two_panel_details_container, new PhraseDetailsPagedFragment())
					.commit();
		}
		return view;
	}
}
