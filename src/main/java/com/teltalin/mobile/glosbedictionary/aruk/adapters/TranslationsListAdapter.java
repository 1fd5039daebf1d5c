/*
 * Shows TranslationListItem rows, each with the source phrase, the destination phrase and every
 * meaning on its own line as "{lang} text". Each row is tagged with its position, so a click
 * handler can map the row back to its item.
 */
package com.teltalin.mobile.glosbedictionary.aruk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.TranslationListItem;

import java.util.ArrayList;
import java.util.List;

public class TranslationsListAdapter extends BaseAdapter {
    /**
     * Rows follow insertion order; add and addAll append, and clear empties the list.
     */
    private List<TranslationListItem> items = new ArrayList<>();
    private static LayoutInflater inflater = null;

    public TranslationsListAdapter(Context context) {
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
        View translationListItemView = convertView;
        if (convertView == null)
            translationListItemView = inflater.inflate(R.layout.translations_list_item,
                    null);
        // The background is set on every bind, whether the view was just inflated or recycled.
        translationListItemView.setBackgroundResource(R.drawable.translation_list_item_background);
        TranslationListItem item = items.get(itemPos);
        TextView fromPhrase = (TextView) translationListItemView.findViewById(R.id.translationsListView_fromPhrase),
                destPhrase = (TextView) translationListItemView.findViewById(R.id.translationsListView_destPhrase),
                meanings = (TextView) translationListItemView.findViewById(R.id.translationsListView_meanings);
        fromPhrase.setText(item.getFromPhrase().getText());
        destPhrase.setText(item.getDestPhrase().getText());
        StringBuilder meaningsTextBuilder = new StringBuilder();
        // A newline is put before every meaning except the first: "en"/"a" and "pl"/"b" become
        // "{en} a", a newline, then "{pl} b".
        boolean newLine = false;
        for (Meaning meaning : item.getMeanings()) {
            if (newLine)
                meaningsTextBuilder.append("\n");
            meaningsTextBuilder.append("{" + meaning.getLang() + "} " + meaning.getText());
            newLine = true;
        }
        // With no meanings the text becomes empty, so a recycled row keeps no old meanings.
        meanings.setText(meaningsTextBuilder.toString());
        // The tag holds the boxed position, which matches getItemId and can be passed to getItem.
        translationListItemView.setTag(itemPos);
        return translationListItemView;
    }

    public void add(TranslationListItem item) {
        items.add(item);
    }

    public void addAll(List<TranslationListItem> items) {
        this.items.addAll(items);
    }

    public void clear() {
        items.clear();
    }
}
