/*
 * Lists languages, each row showing the local name and "code - English name", and filters them by
 * the start of the local name, ignoring case. languages holds the full set, and toDisplayLanguages
 * holds the rows that getCount, getItem and getView read. The filter builds a subset on a worker
 * thread and swaps it into toDisplayLanguages when publishing.
 */
package com.teltalin.mobile.glosbedictionary.aruk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LanguagesListAdapter extends BaseAdapter implements Filterable {

	private List<Language> languages;
	
	private LayoutInflater inflater = null;
	private List<Language> toDisplayLanguages;

    public LanguagesListAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		languages = new ArrayList<Language>();
		toDisplayLanguages = new ArrayList<Language>();
	}

	/**
	 * Both fields refer to the given list object, so until a filter narrows it, changes to one are
	 * changes to the other.
	 */
	public LanguagesListAdapter(Context context, List<Language> languages) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.languages = languages;
		this.toDisplayLanguages = languages;
	}

	@Override
	public int getCount() {
		return toDisplayLanguages.size();
	}

	@Override
	public Object getItem(int position) {
		return toDisplayLanguages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int itemPos, View convertView, ViewGroup parent) {
		View dictionariesListItemView;
		if (convertView == null) {
			dictionariesListItemView = inflater.inflate(
					R.layout.dictionary_list_item, null);
		} else {
			dictionariesListItemView = convertView;
		}

		TextView nameView = (TextView) dictionariesListItemView
				.findViewById(R.id.dictionary_list_item_name);
		TextView codeView = (TextView) dictionariesListItemView
				.findViewById(R.id.dictionary_list_item_code);

		final Language language = toDisplayLanguages.get(itemPos);
		
		String localName = language.getLocalName();
		String englishName = language.getEnglishName();
		String code = language.getCode();

		nameView.setText(localName);
		codeView.setText(code + " - " + englishName);

		return dictionariesListItemView;
	}
	
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

           @Override
           protected FilterResults performFiltering(CharSequence constraint) {
               FilterResults results = new FilterResults();

               // Lowercased with the default locale, as are the names compared below.
               String prefix = constraint.toString().toLowerCase();
               List<Language> filteredLanguages = new ArrayList<Language>();
               
               // A blank prefix returns the full list object itself, not a copy.
               if(StringUtils.isBlank(prefix)) {
            	   filteredLanguages = languages;
               } else {
	               for (Language lang : languages) {
	            	   // For example, prefix "de" keeps a language whose local name is "Deutsch".
	            	   if(lang.getLocalName().toLowerCase().startsWith(prefix)) {
	            		   filteredLanguages.add(lang);
	            	   }
	               }
               }
               
               results.count = filteredLanguages.size();
               results.values = filteredLanguages;
               
               return results;
           }

           @Override
           protected void publishResults(CharSequence constraint, FilterResults results) {
        	   // Runs on the UI thread after filtering; getCount and getView then read the new
        	   // list.
        	   toDisplayLanguages = (List<Language>) results.values;
               notifyDataSetChanged();
           }
         };
         return filter;
	}

	/**
	 * Empties only languages; the displayed rows go with it when toDisplayLanguages is the same
	 * object, but a filtered subset stays, and no refresh is requested.
	 */
	public void clear() {
		languages.clear();
	}

	/**
	 * Replaces both lists and drops any filter result; notifyDataSetChanged is not called here.
	 */
	public void setLanguages(List<Language> languages) {
		this.languages = languages;
		this.toDisplayLanguages = languages;
	}
}
