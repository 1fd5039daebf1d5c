/*
 * Pages between a phrase's details and full-screen views of its images. Page 0 of the pager is
 * always a PhraseDetailsFragment, and page n shows image n-1 of the current result. The adapter
 * takes its PhraseDetails from the sticky PhraseDetailsFetchedEvent, both when it is built and on
 * every notifyDataSetChanged. When a new result arrives, the fragment refreshes the adapter and
 * returns to page 0. A click on an image row in the details page moves the pager to that image.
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
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

public class PhraseDetailsPagedFragment extends BaseEventBusAwareFragment {

    private ViewPager mPager;
    private PagerTitleStrip pagerTitleStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phrase_images, container, false);
        mPager = (ViewPager) view.findViewById(R.id.phrase_details_images_pager);
        pagerTitleStrip = (PagerTitleStrip) view.findViewById(R.id.phrase_details_paged_pager_title_strip);
        // The pages are fragments nested inside this one, so they are managed by the child
        // fragment manager.
        mPager.setAdapter(new FullScreenImageAdapter(getChildFragmentManager()));
        return view;
    }

    public void onEventMainThread(PhraseDetailsFetchedEvent e) {
        // The title strip is shown only when the result has images; with only the details page it
        // is hidden. notifyDataSetChanged makes the adapter re-read the sticky result before the
        // pager recounts its pages.
        if (mPager != null && mPager.getAdapter() != null) {
            if (e.getPhraseDetails() != null && e.getPhraseDetails().getImages() != null && !e.getPhraseDetails().getImages().isEmpty()) {
                pagerTitleStrip.setVisibility(View.VISIBLE);
            } else {
                pagerTitleStrip.setVisibility(View.GONE);
            }
            mPager.getAdapter().notifyDataSetChanged();
            mPager.setCurrentItem(0);
        }
    }

    public void onEventMainThread(PhraseImageClickedEvent e) {
        // Jumps only when at least one image page exists. For example, an image whose getPos() is
        // 2 opens page 3.
        if (mPager != null && mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
            // +1 because additional page 0 for phrase details is included in getCount(), so we just set
            // the proper page
            mPager.setCurrentItem(e.getImg().getPos() + 1);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the details it pages over come only from
     * the bus.
     */
    public static class FullScreenImageAdapter extends FragmentStatePagerAdapter {
        private PhraseDetails phraseDetails = null;
        public FullScreenImageAdapter(FragmentManager fm) {
            super(fm);
            // The adapter starts with details only when the latest of the two sticky events is a
            // fetched result. Otherwise, including while a request is the latest, it starts with
            // the details page alone.
            Object latestEvent = EventBusService.getLatestStickyEventForTypes(PhraseDetailsFetchedEvent.class, GetPhraseDetailsEvent.class);
            if (latestEvent != null) {
                if (latestEvent.getClass() == PhraseDetailsFetchedEvent.class) {
                    this.phraseDetails = ((PhraseDetailsFetchedEvent) latestEvent).getPhraseDetails();
                }
            }
        }

        /**
         * Example: a result with three images gives four pages, and no result gives one.
         */
        @Override
        public int getCount() {
            // 1 because additional page for phrase details is included here
            return phraseDetails == null ? 1 : phraseDetails.getImages().size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // 1 because additional page for phrase details is included here
            if (position == 0)
                return new PhraseDetailsFragment();
            else {
                // Position 1 shows image 0. A new fragment is built per call, and
                // FragmentStatePagerAdapter saves and restores page state itself.
                return new PhraseImageFragment(position - 1);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return InfrastructureUtil.getLocalizedString(R.string.Details);
            } else {
                // The title is the localized Image label alone, or that label followed by the
                // image's first target phrase in quotes when it has one.
                StringBuilder title = new StringBuilder();
                title.append(InfrastructureUtil.getLocalizedString(R.string.Image));
                // position - 1 because the details page is at position 0 while image indexes start at 0
                if (phraseDetails.getImages().get(position - 1) != null && phraseDetails.getImages().get(position - 1).getTargetPhrases() != null && !phraseDetails.getImages().get(position - 1).getTargetPhrases().isEmpty()) {
                    title.append(" \"");
                    title.append(phraseDetails.getImages().get(position - 1).getTargetPhrases().get(0));
                    title.append("\"");
                }
                return title.toString();
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // If no fetched event is sticky, the previous details are kept rather than cleared.
            // The field is updated before super.notifyDataSetChanged so that getCount already sees
            // the new image list.
            PhraseDetailsFetchedEvent pdfe = EventBusService.getEventSticky(PhraseDetailsFetchedEvent.class);
            if (pdfe != null) {
                this.phraseDetails = pdfe.getPhraseDetails();
            }
            super.notifyDataSetChanged();
        }
    }
}
