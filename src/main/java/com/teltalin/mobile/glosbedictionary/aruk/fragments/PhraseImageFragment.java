/*
 * Shows one image from the current phrase details, chosen by its position, with its target phrases
 * and its deduplicated author names beside it. The details come from the sticky
 * PhraseDetailsFetchedEvent, and init compares that event's number with the sticky
 * GetPhraseDetailsEvent's number to tell whether a newer lookup is still pending. After layout,
 * init measures the space left for the image, builds a URL sized to it and posts a
 * DownloadWebResourceEvent. The WebResourceDownloadedEvent for that URL then swaps the progress
 * bar for the bitmap. The position survives recreation through the saved instance state.
 */
package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.events.DownloadWebResourceEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.WebResourceDownloadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.Author;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;

import java.util.HashSet;
import java.util.Set;

public class PhraseImageFragment extends BaseEventBusAwareFragment {

    /**
     * Index into the images of the phrase details; restored from the bundle in onCreateView when
     * present.
     */
    private int imgPos;
    private static final String IMG_POS_KEY = "IMG_POS";
    private TextView phrases;
    private ImageView imgView;
    private TextView authors;
    /**
     * URL of the download requested last; downloads for any other URL are ignored in
     * onEventMainThread.
     */
    private String imageUrl;
    private int availableWidth;
    private int availableHeight;
    private ViewGroup container;
    private View view;
    private ProgressBar progressBar;

    public PhraseImageFragment(int imgPos) {
        this.imgPos = imgPos;
    }

    /**
     * When this constructor is used, imgPos stays 0 until onCreateView reads it back from the
     * saved bundle.
     */
    public PhraseImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null && savedInstanceState.containsKey(IMG_POS_KEY)) {
            imgPos = savedInstanceState.getInt(IMG_POS_KEY);
        }
        this.container = container;
        view = inflater.inflate(R.layout.fragment_phrase_image, container, false);
        // Before the first layout these sizes can be zero; the layout listener below measures them
        // again.
        availableWidth = container.getWidth();
        availableHeight = container.getHeight();
        PhraseDetailsFetchedEvent pdfe = EventBusService.getEventSticky(PhraseDetailsFetchedEvent.class);
        if(pdfe == null) {
            return view;
        }
        PhraseDetails pd = pdfe.getPhraseDetails();
        // Returning here leaves imgView and the text views unbound, so every later init call on
        // this instance returns at once.
        if(pd == null || pd.getImages().size() <= imgPos) {
            return view;
        }
        imgView = (ImageView) view.findViewById(R.id.phrase_image_image);
        authors = (TextView) view.findViewById(R.id.phrase_image_authors);
        phrases = (TextView) view.findViewById(R.id.phrase_image_phrases);
        progressBar = (ProgressBar) view.findViewById(R.id.phrase_image_progressBar);
        imgView.setVisibility(View.GONE);
        ViewTreeObserver vto = imgView.getViewTreeObserver();
        // One-shot listener: once laid out, the text views have real heights, so the image gets
        // the container width and the height minus both text rows. It removes itself before
        // re-running init so the URL is built from real sizes.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = imgView.getViewTreeObserver();
                availableWidth = container.getWidth();
                availableHeight = container.getHeight() - authors.getHeight() - phrases.getHeight();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
                PhraseDetailsFetchedEvent pdfe = EventBusService.getEventSticky(PhraseDetailsFetchedEvent.class);
                if(pdfe != null && pdfe.getPhraseDetails() != null && pdfe.getPhraseDetails().getImages().size() > imgPos) {
                    init(pdfe.getPhraseDetails());
                }
            }
        });
        // Runs init immediately as well; any sizes measured now may still be zero, and the
        // listener repeats init after layout.
        init(pd);
        return view;
    }

    private void init(PhraseDetails pd) {
        // Null when onCreateView returned early, before the views were bound.
        if(imgView == null || authors == null || phrases == null) {
            return;
        }
        PhraseDetailsFetchedEvent resFetched = EventBusService.getEventSticky(PhraseDetailsFetchedEvent.class);
        GetPhraseDetailsEvent phraseDetailsEvent = EventBusService.getEventSticky(GetPhraseDetailsEvent.class);
        if(resFetched == null && phraseDetailsEvent == null){
            return;
        }
        // A missing event counts as Integer.MIN_VALUE, so any present event is newer. Example:
        // fetched #3 and request #4 gives 3 < 4, so the old image is cleared and the method stops.
        int resFetchedNumber = (resFetched == null ? Integer.MIN_VALUE : resFetched.getEventNumber());
        int phraseDetailsNumber =  (phraseDetailsEvent == null ? Integer.MIN_VALUE : phraseDetailsEvent.getEventNumber());
        // a newer request is pending, so the shown image is outdated
        if(resFetchedNumber < phraseDetailsNumber) {
            imgView.setImageBitmap(null);
            return;
        }
        // No image at this position: clear the text and image and keep the progress bar showing.
        if(pd == null || pd.getImages().size() <= imgPos) {
            imgView.setImageDrawable(null);
            authors.setText(null);
            phrases.setText(null);
            progressBar.setVisibility(View.VISIBLE);
            return;
        }

        availableWidth = container.getWidth();
        availableHeight = container.getHeight() - authors.getHeight() - phrases.getHeight();
        PhraseImage phraseImage = pd.getImages().get(imgPos);
        StringBuilder targetPhrasesSb = new StringBuilder();
        // Null entries and the literal string "null" add no phrase text.
        for(String phrase : phraseImage.getTargetPhrases()) {
            if(phrase != null && !"null".equals(phrase)){
                if(targetPhrasesSb.length() > 0) {
                    targetPhrasesSb.append(", ");
                }
                targetPhrasesSb.append(phrase);
            }
        }
        phrases.setText(targetPhrasesSb);
        // Authors are deduplicated by id, keeping the first name seen; ids 5, 7, 5 give two names.
        Set<Integer> usedAuthors = new HashSet<Integer>();
        StringBuilder authorsSb = new StringBuilder();
        for(Author author : phraseImage.getAuthors()) {
            if(usedAuthors.contains(author.getId())) {
                continue;
            }
            usedAuthors.add(author.getId());
            if(authorsSb.length() > 0) {
                authorsSb.append(", ");
            }
            authorsSb.append(author.getName());
        }
        authors.setText(authorsSb);
        // The URL depends on the space measured just above, so init must measure first.
        imageUrl = phraseImage.getImageUrl(availableWidth, availableHeight);
        progressBar.setVisibility(View.VISIBLE);
        imgView.setVisibility(View.GONE);
        EventBusService.post(new DownloadWebResourceEvent(imageUrl));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(IMG_POS_KEY, imgPos);
    }

    public void onEventMainThread(WebResourceDownloadedEvent e) {
        // Matching the latest URL drops results from earlier requests. Before init sets imageUrl,
        // the comparison is with null and fails.
        if(e.getUrl().equals(imageUrl)) {
            Bitmap bitmap = (Bitmap) e.getData();
            imgView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            imgView.setImageBitmap(bitmap);
        }
    }

    public void onEventMainThread(PhraseDetailsFetchedEvent e){
        init(e.getPhraseDetails());
    }
}
