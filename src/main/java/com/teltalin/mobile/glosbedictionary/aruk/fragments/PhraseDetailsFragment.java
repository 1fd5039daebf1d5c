/*
 * Renders the details of one looked-up phrase as a single list, driven by two sticky bus events. A
 * GetPhraseDetailsEvent stands for a lookup in progress, and a PhraseDetailsFetchedEvent carries
 * the result. The latest of the two, as returned by EventBusService, decides the content, both
 * when the view is created and whenever either event arrives, so a newly created view shows the
 * current state at once. The list adapter is registered on the bus separately from the fragment. A
 * footer button asks for the shown phrase again from the remote provider, and tapping an image row
 * posts a PhraseImageClickedEvent.
 */
package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.adapters.PhraseDetailsContentListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseImageClickedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.AdditionalFields;
import com.teltalin.mobile.glosbedictionary.aruk.model.DeclensionInfo;
import com.teltalin.mobile.glosbedictionary.aruk.model.EntityWithLanguageAuthorAndText;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;
import com.teltalin.mobile.glosbedictionary.aruk.model.SimmilarPair;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.google.analytics.tracking.android.EasyTracker;

public class PhraseDetailsFragment extends BaseEventBusAwareFragment {

    private ListView phraseDetailsContentList;
    private Button checkPhraseOnline;
    private PhraseDetailsContentListAdapter phraseDetailsContentListAdapter;
    private PhraseDetails phraseDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View phraseDetailsView = inflater.inflate(R.layout.fragment_phrase_details, container, false);

        // The adapter gets its own bus registration and is unregistered in onDestroy, so the
        // adapter of an earlier view of this fragment is unregistered before a new one is made.
        if (phraseDetailsContentListAdapter != null) {
            EventBusService.unregister(phraseDetailsContentListAdapter);
        }
        phraseDetailsContentListAdapter = new PhraseDetailsContentListAdapter(getActivity());
        EventBusService.register(phraseDetailsContentListAdapter);

        phraseDetailsContentList = (ListView) phraseDetailsView.findViewById(R.id.phraseDetails_contentList);
        // The footer button is built in code and starts hidden; showPhraseDetails decides whether
        // it appears.
        checkPhraseOnline = new Button(getActivity());
        checkPhraseOnline.setVisibility(View.GONE);
        checkPhraseOnline.setText(R.string.Check_in_online_Glosbe);
        checkPhraseOnline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // phraseDetails is set only by showPhraseDetails, so the button does nothing while
                // no result is stored. The request is posted sticky, so it stays on the bus as
                // state that showProperViewForEvents can read back, rather than being delivered
                // only once.
                if (phraseDetails != null) {
                    EasyTracker.getTracker().sendEvent("Dictionary", "sync phrase", "/REMOTE/" + phraseDetails.getLang() + "/" + phraseDetails.getDestLang() + "/" + phraseDetails.getText(), null);
                    EventBusService.postSticky(new GetPhraseDetailsEvent(phraseDetails.getText(), GlosbeService.AvailableDataProviders.REMOTE));
                }
            }

        });
        // The footer is added before setAdapter because older Android versions require
        // addFooterView to come first.
        phraseDetailsContentList.addFooterView(checkPhraseOnline);
        phraseDetailsContentList.setAdapter(phraseDetailsContentListAdapter);
        phraseDetailsContentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is read from the row view's tag, not from the adapter position, and
                // only image rows react. The footer button has its own listener and no PhraseImage
                // tag.
                Object item = v.getTag();
                if (item instanceof PhraseImage) {
                    EventBusService.post(new PhraseImageClickedEvent((PhraseImage) item));
                }
            }
        });
        // Draws from the sticky state immediately, so a view created after the events were posted
        // shows the loading row or the last result without waiting for a new event.
        showProperViewForEvents();
        return phraseDetailsView;
    }

    @Override
    public void onDestroy() {
        // Runs after super.onDestroy, which has already unregistered the fragment itself; the
        // adapter's separate registration is removed here.
        super.onDestroy();
        EventBusService.unregister(phraseDetailsContentListAdapter);
        phraseDetailsContentListAdapter = null;
        phraseDetailsContentList = null;
    }

    /**
     * Neither handler uses its payload. Both rebuild from whichever sticky event EventBusService
     * reports as latest.
     */
    public void onEventMainThread(PhraseDetailsFetchedEvent e) {
        showProperViewForEvents();
    }

    public void onEventMainThread(GetPhraseDetailsEvent getPhraseDetails) {
        showProperViewForEvents();
    }

    private void showProperViewForEvents() {

        // A null result, meaning neither event is available, leaves the list untouched. An exact
        // class match selects the loading view, and anything else is cast to
        // PhraseDetailsFetchedEvent.
        Object latestEvent = EventBusService.getLatestStickyEventForTypes(GetPhraseDetailsEvent.class, PhraseDetailsFetchedEvent.class);
        if (latestEvent != null) {
            if (latestEvent.getClass() == GetPhraseDetailsEvent.class) {
                showLoadingPhrase((GetPhraseDetailsEvent) latestEvent);
            } else {
                PhraseDetailsFetchedEvent fetchedPhraseDetails = (PhraseDetailsFetchedEvent) latestEvent;
                // A fetched event without details is reported to analytics with the requested
                // phrase and the language pair. It is still passed on, so the list is cleared
                // while the footer keeps its previous visibility.
                if (fetchedPhraseDetails.phraseDetails == null) {
                    GetPhraseDetailsEvent phraseDetailsEvent = EventBusService.getEventSticky(GetPhraseDetailsEvent.class);
                    if (phraseDetailsEvent != null)
                        EasyTracker.getTracker().sendException("Phrase details is null for " + phraseDetailsEvent.getPhrase() + "\t" + InfrastructureUtil.getFromLanguage() + "-" + InfrastructureUtil.getDestLanguage(), false);
                }
                showPhraseDetails(fetchedPhraseDetails.phraseDetails, fetchedPhraseDetails.dataProvider);
            }
        }
    }

    /**
     * Shows two rows: a placeholder PhraseDetails holding only the requested text, followed by the
     * request event itself. The online button is hidden while a lookup runs.
     */
    public void showLoadingPhrase(GetPhraseDetailsEvent getPhraseDetailsEvent) {
        checkPhraseOnline.setVisibility(View.GONE);
        if (phraseDetailsContentList != null) {
            hideKeyboardOnSmallScreen();
            PhraseDetails pd = new PhraseDetails();
            pd.setText(getPhraseDetailsEvent.getPhrase());
            phraseDetailsContentListAdapter.clear();
            phraseDetailsContentListAdapter.add(pd);
            phraseDetailsContentListAdapter.add(getPhraseDetailsEvent);

            phraseDetailsContentListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the list in a fixed order. First comes the phrase header, then the translations or
     * a Not found line. After that, each behind a section title and only when non-empty, come the
     * images, example pairs, up to ten similar translations and the declension entries.
     */
    private void showPhraseDetails(final PhraseDetails phraseDetails, GlosbeService.AvailableDataProviders dataProvider) {
        if (phraseDetailsContentList != null) {
            // Stored even when null, which disables the footer button's action until a real result
            // is shown.
            this.phraseDetails = phraseDetails;
            hideKeyboardOnSmallScreen();
            phraseDetailsContentListAdapter.clear();
            if (phraseDetails != null) {
                phraseDetailsContentListAdapter.add(phraseDetails);
                // If no translation found display "Not found"
                if (phraseDetails.getTranslations().isEmpty()) {
                    phraseDetailsContentListAdapter.add(getResources().getString(R.string.Not_found));
                }
                for (PhraseAndMeanings phraseAndMeanings : phraseDetails.getTranslations()) {
                    phraseDetailsContentListAdapter.add(phraseAndMeanings);
                }

                if (!phraseDetails.getImages().isEmpty()) {
                    phraseDetailsContentListAdapter.add(getResources().getString(R.string.Images));
                    for (PhraseImage img : phraseDetails.getImages()) {
                        phraseDetailsContentListAdapter.add(img);
                    }
                }
                if (!phraseDetails.getTmemPairs().isEmpty()) {
                    phraseDetailsContentListAdapter.add(getResources().getString(R.string.Examples));
                    for (Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> pair : phraseDetails.getTmemPairs()) {
                        phraseDetailsContentListAdapter.add(pair);
                    }
                }
                if (!phraseDetails.getSimmilarTranslations().isEmpty()) {
                    phraseDetailsContentListAdapter.add(getResources().getString(R.string.Similar));
                    // Show at most 10 similar translations
                    int maxSimmilarTranslations = 10;
                    for (SimmilarPair similarPair : phraseDetails.getSimmilarTranslations()) {
                        // Pre-decrement: the 1st pair leaves 9 and the 10th leaves 0 and is still
                        // added. The 11th makes it -1 and stops the loop.
                        if (--maxSimmilarTranslations < 0) {
                            break;
                        }
                        phraseDetailsContentListAdapter.add(similarPair);
                    }
                }
                AdditionalFields fields = phraseDetails.getFields();
                if (fields != null) {
                    // The Declension title appears if either list has entries. The strings from
                    // both lists then become DeclensionInfo rows with a null second part, with
                    // declension strings before declension forms.
                    if ((fields.getDeclension() != null && !fields.getDeclension().isEmpty()) || (fields.getDeclensionForms() != null && !fields.getDeclensionForms().isEmpty())) {
                        phraseDetailsContentListAdapter.add(getResources().getString(R.string.Declension));
                        if (fields.getDeclension() != null) {
                            for (String decl : fields.getDeclension()) {
                                phraseDetailsContentListAdapter.add(new DeclensionInfo(decl, null));
                            }
                        }
                        if (fields.getDeclensionForms() != null) {
                            for (String decl : fields.getDeclensionForms()) {
                                phraseDetailsContentListAdapter.add(new DeclensionInfo(decl, null));
                            }
                        }
                    }
                }

                phraseDetailsContentListAdapter.notifyDataSetChanged();
                // Scrolls back to the first row so a new result does not open at the previous
                // scroll position.
                phraseDetailsContentList.setSelectionAfterHeaderView();
                // The online button appears only when the local database is in use, the network is
                // available and the result did not already come from REMOTE; a null provider
                // counts as not remote. The analytics view name then joins the current provider,
                // both language codes and the phrase text with slashes.
                if (InfrastructureUtil.isUsingLocalDatabase() && InfrastructureUtil.isNetworkAvailable() && (dataProvider == null || dataProvider != GlosbeService.AvailableDataProviders.REMOTE)) {
                    checkPhraseOnline.setVisibility(View.VISIBLE);
                } else {
                    checkPhraseOnline.setVisibility(View.GONE);
                }
                EasyTracker.getTracker().sendView("/" + GlosbeService.getInstance().getAvailableDataProviders().name() + "/" + InfrastructureUtil.getFromLanguage().getCode() + "/" + InfrastructureUtil.getDestLanguage().getCode() + "/" + phraseDetails.getText());
            }
        }
    }

    private void hideKeyboardOnSmallScreen() {
        // The keyboard is left open on large screens. getView and isAdded are checked because this
        // runs from bus events that can arrive while no view is attached.
        if (!InfrastructureUtil.isScreenLarge() && getView() != null && isAdded()) {
            InfrastructureUtil.getInputMethodManager().hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

}
