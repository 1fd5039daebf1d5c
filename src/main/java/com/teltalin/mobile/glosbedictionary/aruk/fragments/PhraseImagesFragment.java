/*
 * Pages through the images of the current phrase details, one PhraseImageFragment per image. The
 * adapter keeps the details it shows and reloads them from the sticky PhraseDetailsFetchedEvent
 * whenever a fetch result or a new request arrives on the event bus. A PhraseImageClickedEvent
 * turns to the clicked image's page if that page exists. The title strip is shown only on large
 * screens.
 */
package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseImageClickedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

public class PhraseImagesFragment extends BaseEventBusAwareFragment {

    private ViewPager mPager;
    private PagerTitleStrip pagerTitleStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrase_images, container, false);
        mPager = (ViewPager) view.findViewById(R.id.phrase_details_images_pager);
        pagerTitleStrip = (PagerTitleStrip) view.findViewById(R.id.phrase_details_paged_pager_title_strip);
        mPager.setAdapter(new FullScreenImageAdapter(getChildFragmentManager()));
        if(!InfrastructureUtil.isScreenLarge()) {
            pagerTitleStrip.setVisibility(View.GONE);
        }
        return view;
    }

    public void onEventMainThread(PhraseDetailsFetchedEvent e) {
        updatePager();
    }

    public void onEventMainThread(GetPhraseDetailsEvent e) {
        updatePager();
    }

    private void updatePager() {
        if(mPager != null && mPager.getAdapter() != null) {
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    public void onEventMainThread(PhraseImageClickedEvent e) {
        // The position is checked against the page count, so a click from stale details cannot
        // select a missing page.
        if(mPager != null && mPager.getAdapter() != null && e.getImg().getPos() < mPager.getAdapter().getCount()) {
            mPager.setCurrentItem(e.getImg().getPos());
        }
    }

    public static class FullScreenImageAdapter extends FragmentStatePagerAdapter {

        private PhraseDetails phraseDetails = null;

        /**
         * Adopts the sticky fetched details only when they are strictly newer than the last
         * request. With request #2 and fetch #3 they are adopted. With equal numbers, or no fetch
         * at all, the pager starts empty.
         */
        public FullScreenImageAdapter(FragmentManager fm) {
            super(fm);
            PhraseDetailsFetchedEvent resFetched = EventBusService.getEventSticky(PhraseDetailsFetchedEvent.class);
            GetPhraseDetailsEvent phraseDetailsEvent = EventBusService.getEventSticky(GetPhraseDetailsEvent.class);
            if(resFetched == null && phraseDetailsEvent == null){
                return;
            }
            int resFetchedNumber = (resFetched == null ? Integer.MIN_VALUE : resFetched.getEventNumber());
            int getPhraseDetalisEventNumber =  (phraseDetailsEvent == null ? Integer.MIN_VALUE : phraseDetailsEvent.getEventNumber());
            if(getPhraseDetalisEventNumber < resFetchedNumber) {
                phraseDetails = resFetched.getPhraseDetails();
            }
        }

        @Override
        public int getCount() {
            return phraseDetails == null ? 0 : phraseDetails.getImages().size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives only its position and reads the phrase details itself from the
            // sticky event.
            return new PhraseImageFragment(position);
        }

        @Override
        public void notifyDataSetChanged() {
            // Unlike the constructor, this takes any fetched details without comparing event
            // numbers, and keeps the previous details when none exist.
            PhraseDetailsFetchedEvent pdfe = EventBusService.getEventSticky(PhraseDetailsFetchedEvent.class);
            if(pdfe != null) {
                phraseDetails = pdfe.getPhraseDetails();
            }
            super.notifyDataSetChanged();
        }
    }
}
