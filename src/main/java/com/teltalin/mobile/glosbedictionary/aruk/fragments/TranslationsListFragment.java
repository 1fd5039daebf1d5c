package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhrasesListEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.LoadMorePhrasesEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.MorePhrasesLoadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhrasesFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.TranslationsListItemSelectedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslationsListFragment extends BaseEventBusAwareFragment {

    // translationsList is ListView element built on the list R.id.translationsList
    private ListView translationsList;
    // displayed while the phrases list is being fetched
    private ProgressBar waitingIndicator;
    // displayed on top and on the bottom of the List, when new preceding or following items are being
    // fetched
    private ProgressBar loadMoreBeforeIndicator;
    private ProgressBar loadMoreAfterIndicator;
    private ArrayAdapter<String> listViewAdapter;

    private boolean canHaveMoreAfterPhrases;
    private boolean canHaveMoreBeforePhrases;
    private boolean isFetchingMoreAfter;
    private boolean isFetchingMoreBefore;

    // first visible item - used to verify if loading more elements on the top is needed
    private int firstVisibleItem;

    // false until the list has been filled with freshly fetched phrases
    private boolean initialized = false;

    // number of the load-more result last added to the list
    private int addedMorePhrasesNumber = Integer.MIN_VALUE;

    // phrases currently displayed in the list
    private List<String> phrases = new ArrayList<String>();


    public interface TranslationListProvider {

        public void registerTranslationListListener(TranslationsListFragment listener);

        public List<String> getLastPhrasesList();
    }


    public TranslationsListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_translations_list, container, false);

        // The adapter is kept across view recreation, so its contents survive while the views are
        // rebuilt.
        if (listViewAdapter == null) {
            listViewAdapter = new ArrayAdapter<String>(getActivity(), R.layout.phrases_list_item);
        }

        translationsList = ((ListView) view.findViewById(R.id.translationsList));
        waitingIndicator = (ProgressBar) view.findViewById(R.id.fragment_translation_list_waitingIndicator);

        loadMoreBeforeIndicator = new ProgressBar(getActivity());
        loadMoreBeforeIndicator.setIndeterminate(true);
        loadMoreAfterIndicator = new ProgressBar(getActivity());
        loadMoreAfterIndicator.setIndeterminate(true);

        // Each call adds new header and footer views to the freshly inflated ListView. They must
        // be added before setAdapter.
        translationsList.addFooterView(loadMoreAfterIndicator);
        translationsList.addHeaderView(loadMoreBeforeIndicator);

        translationsList.setAdapter(listViewAdapter);

        translationsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Position 2 is only an initial check mark. showPhrases clears and resets choices on each
        // fresh result.
        translationsList.setItemChecked(2, true);
        translationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are counted in ListView terms, where the header progress bar comes
                // first. The footer count, one here since a single footer view is added, is used
                // as the offset that skips the header. Positions past the adapter's phrases, the
                // footer's among them, are ignored.
                if (position < translationsList.getFooterViewsCount() ||
                    position - translationsList.getFooterViewsCount() >= listViewAdapter.getCount()) {
                    return;
                }

                String item = listViewAdapter.getItem(position - translationsList.getFooterViewsCount());
                EventBusService.post(new TranslationsListItemSelectedEvent(id, item));
            }
        });

        translationsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                TranslationsListFragment.this.firstVisibleItem = firstVisibleItem;

                // if data are still not loaded or empty, loading more phrases is pointless
                if (!initialized || phrases == null || phrases.isEmpty()) {
                    return;
                }

                // we load more elements when there are less than visibleItemCount more to display
                if (totalItemCount <= visibleItemCount * 2 + firstVisibleItem
                    && !isFetchingMoreAfter && canHaveMoreAfterPhrases) {

                    loadMoreAfterIndicator.setVisibility(View.VISIBLE);
                    isFetchingMoreAfter = true;
                    // The last phrase currently held is used as the anchor for the following page.
                    EventBusService.post(new LoadMorePhrasesEvent(true, phrases.get(phrases.size()-1)));
                } else {
                    // Prepending is tried only when appending did not fire, so at most one request
                    // starts per scroll callback. firstVisibleItem > 0 keeps it from firing while
                    // the header indicator sits at the very top.
                    if (firstVisibleItem <= visibleItemCount
                        && !isFetchingMoreBefore && canHaveMoreBeforePhrases && firstVisibleItem > 0) {

                        loadMoreBeforeIndicator.setVisibility(View.VISIBLE);
                        isFetchingMoreBefore = true;
                        // The first phrase currently held is used as the anchor for the preceding
                        // page.
                        EventBusService.post(new LoadMorePhrasesEvent(false, phrases.get(0)));
                    }
                }
            }
        });

        // Restores state from sticky events, so a recreated view shows the last result or the
        // waiting screen without a new request.
        showPhrasesOrLoadingScreen();

        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {

            // Reports a screen view only when the fragment becomes visible, tagged with the
            // provider and the language pair.
            EasyTracker.getTracker().sendView("list /"
                + GlosbeService.getInstance().getAvailableDataProviders().name()
                + "/" + InfrastructureUtil.getFromLanguage().getCode()
                + "/" + InfrastructureUtil.getDestLanguage().getCode());
        }
        super.onHiddenChanged(hidden);
    }


    private void showPhrasesOrLoadingScreen() {
        PhrasesFetchedEvent pe = EventBusService.getEventSticky(PhrasesFetchedEvent.class);
        GetPhrasesListEvent gple = EventBusService.getEventSticky(GetPhrasesListEvent.class);
        MorePhrasesLoadedEvent mple =
                EventBusService.getEventSticky(MorePhrasesLoadedEvent.class);

        if (pe != null || gple != null) {
            // A missing event maps to Integer.MIN_VALUE, so any present event outranks it in the
            // comparisons below.
            int pen = pe == null ? Integer.MIN_VALUE :pe.getEventNumber();
            int gplen = gple == null ? Integer.MIN_VALUE :gple.getEventNumber();
            int mplen = mple == null ? Integer.MIN_VALUE : mple.getEventNumber();

            // A list request newer than the last fetched result means a fetch is still running, so
            // the old data is hidden behind the waiting indicator.
            if (pen < gplen) {
                initialized = false;
                showWaitingIndicator();
            } else {

                // Whichever of the initial fetch and the last load-more carries the higher event
                // number decides what is shown. On a tie the load-more branch is taken, which
                // requires mple to be non-null. A list not filled yet, as in a fragment made
                // anew, starts from the initial fetch.
                if (pen > mplen || !initialized) {
                    addedMorePhrasesNumber = mplen;
                    showPhrases(pe.getPhrases().first, pe.getPhrases().second, true, false);
                } else {
                    // Adds the load-more result as an append or a prepend (isNew is false), not
                    // as a full reload, and only once: a view made anew for the list this
                    // fragment keeps already holds it.
                    if (mplen > addedMorePhrasesNumber) {
                        addedMorePhrasesNumber = mplen;
                        showPhrases(mple.phrases.first, mple.phrases.second, false, mple.wordsAfterPhrase);
                    }
                    waitingIndicator.setVisibility(View.GONE);
                }
            }
        }
    }


    private void showWaitingIndicator() {
        loadMoreAfterIndicator.setVisibility(View.GONE);
        loadMoreBeforeIndicator.setVisibility(View.GONE);
        waitingIndicator.setVisibility(View.VISIBLE);
    }


    public void showPhrases(final List<String> phrasesBefore, final List<String> phrasesAfter, boolean isNew,
                            boolean loadMoreAfter) {

        // Events can arrive while the fragment is detached or before onCreateView has created the
        // adapter, and then there is nothing to update.
        if (!isAdded()) {
            return;
        }

        if (listViewAdapter == null) {
            return;
        }

        boolean found = false;

        // latest phrase to be used to highlight correct item if found
        String latestPhrase = null;

        // Whichever of a details request and a list request is newer provides the phrase to
        // highlight. Trimming makes the match ignore surrounding whitespace.
        Object latestRequest = EventBusService.getLatestStickyEventForTypes(GetPhraseDetailsEvent.class,
                GetPhrasesListEvent.class);

        if (latestRequest != null) {

            if (latestRequest instanceof GetPhrasesListEvent) {
                latestPhrase = ((GetPhrasesListEvent) latestRequest).getQuery().trim();
            } else {
                latestPhrase = ((GetPhraseDetailsEvent) latestRequest).getPhrase().trim();
            }
        }

        if (isNew) {

            listViewAdapter.clear();
            translationsList.clearChoices();

            // The counter starts at the footer count so that it yields ListView positions, which
            // include the header row.
            int listPosition = translationsList.getFooterViewsCount();

            for (String phraseBefore : phrasesBefore) {
                listViewAdapter.add(phraseBefore);
                ++listPosition;
            }

            // Defaults to the first following phrase, the position just after all preceding
            // phrases.
            int itemToShow = listPosition;

            for (String phrase : phrasesAfter) {
                listViewAdapter.add(phrase);

                if (phrase.trim().equals(latestPhrase)) {
                    itemToShow = listPosition;
                    found = true;
                }

                ++listPosition;
            }

            listViewAdapter.notifyDataSetChanged();

            final int itemToShow2;

            final boolean finalFound = found;
            if (found) {
                itemToShow2 = itemToShow;
            } else {
                // Without a match, the first item after the preceding phrases is focused. The +1
                // accounts for the header row.
                itemToShow2 = phrasesBefore.size() + 1;
            }

            // focus, highlight and scroll to the item once the list has processed the new data
            translationsList.post(new Runnable() {
                @Override
                public void run() {

                    View w = translationsList.getChildAt(itemToShow2 - translationsList.getFirstVisiblePosition());

                    if (w != null) {
                        w.requestFocus();
                    }

                    if (finalFound) {
                        translationsList.setItemChecked(itemToShow2, true);
                    }

                    firstVisibleItem = itemToShow2;
                    translationsList.setSelection(itemToShow2);
                }
            });

            waitingIndicator.setVisibility(View.GONE);
            translationsList.setVisibility(View.VISIBLE);

            phrases = new ArrayList<String>(phrasesBefore);
            phrases.addAll(phrasesAfter);

            // A fresh result resets both directions: more pages may exist, and no load-more is
            // pending.
            canHaveMoreAfterPhrases = true;
            canHaveMoreBeforePhrases = true;

            loadMoreAfterIndicator.setVisibility(View.GONE);
            loadMoreBeforeIndicator.setVisibility(View.GONE);

            isFetchingMoreAfter = false;
            isFetchingMoreBefore = false;

            initialized = true;
        } else {
            if (loadMoreAfter) {
                // A page of one element or fewer holds at most the anchor phrase itself, so
                // nothing new follows and appending stops for good. Otherwise the first element is
                // skipped because it repeats the anchor.
                if (phrasesAfter.size() > 1) {

                    List<String> newElements = phrasesAfter.subList(1, phrasesAfter.size());

                    for (String elem : newElements) {
                        listViewAdapter.add(elem);
                    }

                    phrases.addAll(newElements);
                } else {
                    canHaveMoreAfterPhrases = false;
                }

                isFetchingMoreAfter = false;
                loadMoreAfterIndicator.setVisibility(View.GONE);
            } else {
                if (!phrasesBefore.isEmpty()) {
                    // Computed before inserting, so the selection stays on the row that was
                    // visible. With 5 new phrases and row 2 on top, the selection becomes row 7.
                    final int itemToSelect = phrasesBefore.size() + firstVisibleItem;
                    // Reversed so that inserting each one at index 0 keeps the original order at
                    // the top. This reverses the caller's list in place.
                    Collections.reverse(phrasesBefore);
                    for (String phraseBefore : phrasesBefore) {
                        listViewAdapter.insert(phraseBefore, 0);
                        phrases.add(0, phraseBefore);
                    }

                    translationsList.post(new Runnable() {
                        public void run() {
                            translationsList.clearChoices();
                            translationsList.setSelection(itemToSelect);
                            // Cleared only after the selection is restored, so the scroll events
                            // caused by the insertion cannot trigger another prepend.
                            isFetchingMoreBefore = false;
                        }
                    });
                } else {
                    // An empty page ends prepending for good.
                    canHaveMoreBeforePhrases = false;
                    isFetchingMoreBefore = false;
                }

                loadMoreBeforeIndicator.setVisibility(View.GONE);
            }
        }
    }


    public void onEventMainThread(final TranslationsListItemSelectedEvent event) {
        // The item position is a 0-based phrase index and is converted to a ListView position
        // below by adding the header offset.
        if (event.getItemPosition() < phrases.size()) {

            if (listViewAdapter != null && translationsList != null) {
                if (event.getItemPosition() < 0 || event.getItemPosition() >= listViewAdapter.getCount()) {
                    return;
                }

                // first clear all choices (items which are highlighted now could have the highlight
                // disabled some time ago)
                translationsList.clearChoices();

                // set selected item to be highlighted
                int itemToCheck = (int) event.getItemPosition() + translationsList.getFooterViewsCount();
                translationsList.setItemChecked(itemToCheck, true);

                // make sure the highlight gets redrawn
                translationsList.requestLayout();
            }
        }
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(PhrasesFetchedEvent e) {
        showPhrasesOrLoadingScreen();
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(GetPhrasesListEvent e) {
        showPhrasesOrLoadingScreen();
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(MorePhrasesLoadedEvent e) {
        showPhrasesOrLoadingScreen();
    }


    public void onEventMainThread(PhraseDetailsFetchedEvent pdfe) {
        if (phrases == null) {
            return;
        }
        // Finds the index of the phrase whose details arrived. When none matches, pos ends equal
        // to size and nothing is highlighted.
        int pos = 0;
        for (String phrase : phrases) {
            if (phrase.equals(pdfe.getPhraseDetails().getText())) {
                break;
            }
            ++pos;
        }

        if (pos < phrases.size()) {
            translationsList.clearChoices();
            translationsList.setItemChecked(translationsList.getFooterViewsCount() + pos, true);
            translationsList.requestLayout();
        }
    }
}
