/*
 * Models a language built from JSON with a code, an iso value and a map from language keys to
 * display names, and turns it back into JSON with toJsonStr. Languages sort by a name chosen for
 * the current application language, compared with the default-locale Collator, while codeCompareTo
 * orders them by code alone.
 */
package com.teltalin.mobile.glosbedictionary.aruk.model;

import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.util.LanguagesUtils;

import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Language implements Comparable<Language> {
	private String iso;
	private String code;
	private Map<String, String> namesMap = new HashMap<String, String>();
	private String compareName;
	private static Collator collator = Collator.getInstance();

	/**
	 * A parse error is logged and swallowed, leaving an object with null code and iso and no
	 * names.
	 */
	public Language(String langJsonStr) {
		try {
			JSONObject langObj = new JSONObject(langJsonStr);
			init(langObj);
		} catch (JSONException e) {
			Log.e("Language", "Can't create language", e);
		}
	}

	public Language(JSONObject langObj) {
		init(langObj);
	}

	/**
	 * Reads code first, then iso, then names. A JSONException partway through is logged and leaves
	 * the fields read so far set.
	 */
	private void init(JSONObject langObj) {
		try {
			code = langObj.getString("code");
			iso = langObj.getString("iso");
			JSONObject names = langObj.getJSONObject("names");
			Iterator<String> namesCodes = names.keys();
			while (namesCodes.hasNext()) {
				String code = namesCodes.next();
				String name = names.getString(code);
				addNameMapping(code, name);
			}
		} catch (JSONException e) {
			Log.e("Language", "Can't create language", e);
		}
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Map<String, String> getNamesMap() {
		return namesMap;
	}

	public void setNamesMap(Map<String, String> namesMap) {
		this.namesMap = namesMap;
	}

	public void addNameMapping(String code, String name) {
		namesMap.put(code, name);
	}

	@Override
	public String toString() {
		return "Language [iso=" + iso + ", code=" + code + "]";
	}

	public String getLocalName() {
		String name = namesMap.get(LanguagesUtils.getInstance().getApplicationLanguage().getCode());
		if (name == null) {
			name = namesMap.get(LanguagesUtils.getInstance().getApplicationLanguage().getIso());
		}
		return name;
	}

	public String getEnglishName() {
		return namesMap.get("en");
	}

	@Override
	public int compareTo(Language another) {
		return collator.compare(this.getCompareName(), another.getCompareName());
	}

	/**
	 * Chosen once and cached: the local name, else the "en" name, else the code. Later name
	 * changes do not alter the sort order.
	 */
	private String getCompareName() {
		if (compareName == null) {
			compareName = getLocalName();
			if (compareName == null) {
				compareName = getEnglishName();
				if (compareName == null) {
					compareName = this.code;
				}
			}
		}
		return compareName;
	}

	/**
	 * Produces the same shape the constructors read, so the string can be fed back into
	 * Language(String). On failure it returns "{}".
	 */
	public String toJsonStr() {
		String s;
		try {
			JSONObject obj = new JSONObject();
			obj.put("iso", iso);
			obj.put("code", code);
			obj.put("names", new JSONObject(namesMap));
			s = obj.toString();
		} catch (JSONException e) {
			Log.e("Language", "Can't create string representation of a language", e);
			s = "{}";
		}
		return s;
	}

	public int codeCompareTo(Language destLang) {
		return code.compareTo(destLang.code);
	}
}
