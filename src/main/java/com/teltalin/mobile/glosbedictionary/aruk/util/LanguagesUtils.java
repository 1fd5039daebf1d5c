/*
 * Keeps the app's list of known languages. The list is loaded from a JSON asset, indexed by code
 * and by ISO code, and extended with the two languages stored as JSON by InfrastructureUtil.
 * getInstance builds the instance lazily and throws it away whenever the device locale's language
 * changes, so the application language follows the locale. Lookups try the code map before the ISO
 * map, and addLanguage adds the languages that the preference setters introduce.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.content.res.AssetManager;
import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.model.Language;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagesUtils {

	private final List<Language> mostPopularLanguages;

	private final static String DEFAULT_LANGUAGES_FILE = "defaultLanguages.js";

	private final Map<String, Language> languagesMap;
	private final Map<String, Language> languagesIsoMap;

	private static String currentAppLanguage;
	
	private Language applicationLanguage;

	private boolean applicationLanguageEnglish = false;
	
	/**
	 * Built by the first getInstance, so a call before init() has set the asset manager fails that
	 * call only and does not leave the class unusable.
	 */
	private static LanguagesUtils instance;
	private final static Object mutex = new Object();

	/**
	 * Each array element must be a JSON object; the first element that is not one throws
	 * JSONException, and nothing from the array is returned.
	 */
	public static List<Language> parseLanguagesJson(JSONArray languages) throws JSONException {
		List<Language> ret = new ArrayList<Language>();
		for (int i = 0; i < languages.length(); i++) {
			JSONObject language = languages.getJSONObject(i);
			ret.add(new Language(language));
		}
		return ret;
	}

	private LanguagesUtils() {
		mostPopularLanguages = new ArrayList<Language>();
		languagesMap = new HashMap<String, Language>();
		languagesIsoMap = new HashMap<String, Language>();
		AssetManager assetManager = InfrastructureUtil.getAssetManager();
		String appLanguage = Locale.getDefault().getLanguage();
		currentAppLanguage = appLanguage;
		try {
			JSONArray languages = new JSONArray(StringUtils.toString(assetManager.open(DEFAULT_LANGUAGES_FILE)));
			mostPopularLanguages.addAll(parseLanguagesJson(languages));
			for (Language lang : mostPopularLanguages) {
				// The first language in file order whose ISO code or code starts with the locale's
				// language wins. For a locale language of "en", this is the first entry beginning
				// with "en", and the English flag is set.
				if (applicationLanguage == null && (lang.getIso().startsWith(appLanguage) || lang.getCode().startsWith(appLanguage))) {
					applicationLanguage = lang;
					if (appLanguage.startsWith("en")) {
						applicationLanguageEnglish = true;
					}
				}
				languagesMap.put(lang.getCode(), lang);
				languagesIsoMap.put(lang.getIso(), lang);
			}
			// With no match, the entry with code "en" is used and the flag is set. This is null if
			// the file has no such entry.
			if (applicationLanguage == null) {
				applicationLanguage = languagesMap.get("en");
				applicationLanguageEnglish = true;
			}
			
			Language fromLanguageFromJson = InfrastructureUtil.getFromLanguageFromJson();
			Language destLanguageFromJson = InfrastructureUtil.getDestLanguageFromJson();
			// Languages restored from preferences are added only when their code is not already
			// known, so an asset entry with the same code takes precedence.
			for (Language lang : new Language[] { fromLanguageFromJson, destLanguageFromJson }) {
				if (lang != null && lang.getCode() != null && !languagesMap.containsKey(lang.getCode())) {
					languagesMap.put(lang.getCode(), lang);
					languagesIsoMap.put(lang.getIso(), lang);
				}
			}

		} catch (JSONException e) {
			Log.e(LanguagesUtils.class.getName(), "Can't parse languages list", e);
		} catch (IOException e) {
			Log.e(LanguagesUtils.class.getName(), "Can't find languages list asset " + DEFAULT_LANGUAGES_FILE, e);
		}
	}

	public static LanguagesUtils getInstance() {
		// currentAppLanguage is set by each constructor run, so a locale change forces a rebuild.
		// Languages that were added only through addLanguage are lost in that rebuild, apart from
		// the two stored as JSON.
		if (!Locale.getDefault().getLanguage().equals(currentAppLanguage)) {
			instance = null;
		}
		if (instance == null) {
			synchronized (mutex) {
				if (instance == null) {
					instance = new LanguagesUtils();
				}
			}
		}
		return instance;
	}

	public List<Language> getMostPopularLanguages() {
		return mostPopularLanguages;
	}

	public Language getApplicationLanguage() {
		return applicationLanguage;
	}

	public void setApplicationLanguage(Language applicationLanguage) {
		this.applicationLanguage = applicationLanguage;
	}

	public boolean isApplicationLanguageEnglish() {
		return applicationLanguageEnglish;
	}

	public void setApplicationLanguageEnglish(boolean applicationLanguageEnglish) {
		this.applicationLanguageEnglish = applicationLanguageEnglish;
	}
	
	public Language getLanguageForIsoCode(String isoCode) {
		// A value such as "uk" is looked up first as a code and then as an ISO code, so a code
		// match takes precedence over an ISO match.
		Language lang = languagesMap.get(isoCode);
		if (lang == null) {
			lang = languagesIsoMap.get(isoCode);
		}
		return lang;
	}

	public void addLanguage(Language lang) {
		// A duplicate code is ignored, so the first registered Language object stays in both maps.
		if (!languagesMap.containsKey(lang.getCode())) {
			languagesMap.put(lang.getCode(), lang);
			languagesIsoMap.put(lang.getIso(), lang);
		}
	}

}
