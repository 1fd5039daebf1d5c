/*
 * Turns typing in the search field into event-bus requests. Every text change posts a sticky
 * GetPhrasesListEvent with the trimmed text, while the keyboard's search action or the search
 * button posts a sticky GetPhraseDetailsEvent. lastPhrase holds the text last sent as a list
 * request, so the same text is not posted twice in a row, and it survives recreation through the
 * saved state when not blank. A hit test reports whether a touch lies over the input.
 */
package com.teltalin.mobile.glosbedictionary.aruk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhrasesListEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.apache.commons.lang.StringUtils;

public class SearchBoxFragment extends SherlockFragment {

    private EditText phraseInput;
    private ImageButton searchButton;
    private static final String LAST_PHRASE_KEY = "LAST_PHRASE_KEY";
    /**
     * Stored untrimmed, exactly as typed.
     */
    private String lastPhrase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_box, container, false);
        searchButton = (ImageButton) view.findViewById(R.id.searchBox_searchButton);
        phraseInput = (EditText) view.findViewById(R.id.searchBox_textEdit);
        phraseInput.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.restartInput(phraseInput);
        phraseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The comparison uses the untrimmed text, but the posted text is trimmed. After
                // "cat", typing "cat " posts "cat" again. Whitespace-only text posts nothing.
                if(!s.toString().equals(lastPhrase) && phraseInput.getText().toString().trim().length() > 0) {
                    EventBusService.postSticky(new GetPhrasesListEvent(s.toString().trim()));
                    lastPhrase = s.toString();
                }
            }
        });
        phraseInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && phraseInput.getText().toString().trim().length() > 0) {
                        EventBusService.postSticky(new GetPhraseDetailsEvent(phraseInput.getText().toString().trim()));
                }
                // Returning false leaves the action to the default handling as well.
                return false;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(phraseInput.getText().toString().trim().length() > 0) {
                    // Posted trimmed, as the editor action above posts it.
                    EventBusService.postSticky(new GetPhraseDetailsEvent(phraseInput.getText().toString().trim()));
                }
            }
        });
        // A restored lastPhrase stops the same list request from being posted again when the text
        // matches it.
        if(savedInstanceState != null && savedInstanceState.containsKey(LAST_PHRASE_KEY)) {
            lastPhrase = savedInstanceState.getString(LAST_PHRASE_KEY);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blank phrases are not saved, so after recreation lastPhrase stays null.
        if(StringUtils.isNotBlank(lastPhrase)) {
            outState.putString(LAST_PHRASE_KEY, lastPhrase);
        }
    }

    /**
     * Compares the event's x and y with the input's on-screen rectangle, edges included. The
     * result is only meaningful when the event coordinates are in the same screen space.
     */
    public boolean isEventInsideEditText(MotionEvent ev) {
        int[] location = new int[2];
        phraseInput.getLocationOnScreen(location);
        return (ev.getX() >= location[0] && ev.getX() <= location[0] + phraseInput.getWidth() &&
                ev.getY() >= location[1] && ev.getY() <= location[1] + phraseInput.getHeight());
    }

    /**
     * On large screens the keyboard is left open.
     */
    private void hideKeyboardOnSmallScreen() {
        if(!InfrastructureUtil.isScreenLarge()) {
            InfrastructureUtil.getInputMethodManager().hideSoftInputFromWindow(phraseInput.getWindowToken(), 0);
        }
    }
}
