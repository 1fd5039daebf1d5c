/*
 * Shows a list of PhraseAndMeanings, one row each, with the phrase, the author's name followed by
 * a space and the author URL, and one view per meaning written as "{lang} text". The rows are
 * filled in getView and may reuse a recycled view, so every child either gets its content set or
 * is hidden.
 */
package com.teltalin.mobile.glosbedictionary.aruk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PhraseTranslationsListAdapter extends BaseAdapter {
    /**
     * Rows follow insertion order: add appends and clear empties the list.
     */
    private List<PhraseAndMeanings> items = new ArrayList<>();
    private static LayoutInflater inflater = null;
    private int colors[] = {0x30ff0000, 0x300000ff};
    private Context context;

    public PhraseTranslationsListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int itemPos, View convertView, ViewGroup parent) {
        LinearLayout phraseTranslationListItemView = (LinearLayout) convertView;
        // A row is inflated only when no view is passed in for reuse.
        if (convertView == null)
            phraseTranslationListItemView = (LinearLayout) inflater.inflate(R.layout.phrase_translations_list_item,
                    null);
        PhraseAndMeanings item = items.get(itemPos);
        TextView phrase = (TextView) phraseTranslationListItemView.findViewById(R.id.phraseTranslationsList_phrase),
                author = (TextView) phraseTranslationListItemView.findViewById(R.id.phraseTranslationsList_author);
        LinearLayout meanings = (LinearLayout) phraseTranslationListItemView.findViewById(R.id.phraseTranslationsList_meanings);
        // Blank phrases, a missing author or no meanings hide that child of the row, and a recycled
        // view passed in as convertView shows again what this item has.
        if (StringUtils.isBlank(item.getText())) {
            phrase.setVisibility(View.GONE);
        } else {
            phrase.setVisibility(View.VISIBLE);
            phrase.setText(item.getText());
        }
        if (item.getAuthor() != null) {
            author.setVisibility(View.VISIBLE);
            author.setText(item.getAuthor().getName() + " " + item.getAuthor().getUrl());
        } else {
            author.setVisibility(View.GONE);
        }
        // The meaning views of a recycled row are removed before these meanings are added.
        if (!item.getMeanings().isEmpty()) {
            meanings.setVisibility(View.VISIBLE);
            meanings.removeAllViews();
            // Counts meanings to alternate backgrounds: meanings 0 and 2 get the light drawable
            // and meaning 1 the dark one.
            int i = 0;
            for (Meaning meaning : item.getMeanings()) {
                TextView meaningView = new TextView(context);
                // Shows the meaning's raw text, with no HTML handling.
                meaningView.setText("{" + meaning.getLang() + "} " + meaning.getText());
                meaningView.setBackgroundResource(i % 2 == 0 ? R.drawable.abs__activated_background_holo_light
                        : R.drawable.abs__activated_background_holo_dark);
                meanings.addView(meaningView);
                i++;
            }
        } else {
            meanings.setVisibility(View.GONE);
        }
        return phraseTranslationListItemView;
    }

    public void clear() {
        items.clear();
    }

    public void add(PhraseAndMeanings item) {
        items.add(item);
    }
}
