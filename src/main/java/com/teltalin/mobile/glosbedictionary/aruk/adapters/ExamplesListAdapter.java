/*
 * Shows pairs of example texts, one row per pair. The first entity supplies the author line, and
 * each text is rendered as HTML with strong tags turned into b tags. A blank text hides its view,
 * and odd rows get a translucent tint. Rows come in through add and leave through clear.
 */
package com.teltalin.mobile.glosbedictionary.aruk.adapters;

import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.model.EntityWithLanguageAuthorAndText;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExamplesListAdapter extends BaseAdapter {

	private List<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>> items;

	private LayoutInflater inflater = null;

	/**
	 * Starts empty; add and clear change the list without calling notifyDataSetChanged, so the
	 * caller has to do that.
	 */
	public ExamplesListAdapter(Context context) {
		items = new ArrayList<Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void clear() {
		items.clear();
	}
	
	public void add(Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> item) {
		items.add(item);
	}

	/**
	 * Translucent tints chosen by itemPos % 2; only odd rows apply one, so those rows take the
	 * second entry.
	 */
	private int[] colors = { 0x30FF0000, 0x300000FF };
	
	@Override
	public View getView(int itemPos, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = inflater.inflate(R.layout.examples_list_item, null);
		} else {
			v = convertView;
		}

		Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> item = items.get(itemPos);

		TextView firstText = (TextView) v.findViewById(R.id.examplesList_first);
		TextView secondText = (TextView) v.findViewById(R.id.examplesList_second);

		TextView author = (TextView) v.findViewById(R.id.examplesList_author);

		// Cleared when this item has none, so a recycled row drops the earlier example's author.
		if (item.first.getAuthor() != null) {
			author.setText(item.first.getAuthor().getName());
		} else {
			author.setText("");
		}

        // Replacing "strong>" covers both the opening and closing tags, so "<strong>x</strong>"
        // becomes "<b>x</b>" before Html.fromHtml parses it.
        if(StringUtils.isNotBlank(item.first.getText())) {
            firstText.setText(Html.fromHtml(item.first.getText().replace("strong>", "b>")));
            firstText.setVisibility(View.VISIBLE);
        } else {
            firstText.setVisibility(View.GONE);
        }

        // The second entity contributes only its text; its author is never shown.
        if(StringUtils.isNotBlank(item.second.getText())) {
            secondText.setText(Html.fromHtml(item.second.getText().replace("strong>", "b>")));
            secondText.setVisibility(View.VISIBLE);
        } else {
            secondText.setVisibility(View.GONE);
        }

		// Even rows drop the background, so a recycled odd-row view loses its colour.
		if (itemPos % 2 == 1) {
			v.setBackgroundColor(colors[itemPos % 2]);
		} else {
			v.setBackgroundResource(0);
		}

		return v;
	}

}
