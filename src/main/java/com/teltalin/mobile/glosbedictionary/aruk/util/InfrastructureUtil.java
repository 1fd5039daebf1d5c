/*
 * Holds process-wide Android state and the user's dictionary settings in static fields and default
 * shared preferences. init, which takes the first activity, stores the application context and
 * asset manager, loads the SQLCipher libraries and builds the singletons the app depends on. It
 * also writes a default language pair the first time. The language getters and setters keep two
 * forms of each side in preferences: an ISO code that is resolved through LanguagesUtils, and a
 * JSON copy that LanguagesUtils reads back when it is rebuilt. Setters and the dictionary switches
 * post EventBus events so listeners can refresh. The remaining helpers cover network state, free
 * storage space, text direction, request tokens and background error reports.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeService;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.DatabaseDataProvider;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesStateChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadServiceConnectionMonitorEventHandler;
import com.teltalin.mobile.glosbedictionary.aruk.util.helpers.FsSpaceInfo;
import com.soltaria.encoding.Encoder;
import com.soltaria.encoding.EncoderException;
import com.soltaria.encoding.algorithms.ShufflingAlgorithm;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class InfrastructureUtil {
	/**
	 * Guards the setup block in init so that it runs once per process, while the default-language
	 * check after it runs on every call.
	 */
	private static boolean initialized = false;
	/**
	 * The application context, set by init. Every preference-backed method reads it, so none of
	 * them can be used before init.
	 */
	private static Context context;
	/**
	 * Used by the network checks, getLocalizedString and HttpUtil's user agent; init sets it to
	 * the application context, and setCurrentContext can replace it.
	 */
	private static Context currentContext;
	private static Encoder encoder;
	private static AssetManager assetManager;

	private InfrastructureUtil() {
	}

	public static void init(Activity activity) {
		if (!initialized) {
			// The context and asset manager are both assigned before LanguagesUtils.getInstance
			// runs a few lines below. That constructor opens the language asset and reads the
			// stored JSON languages through this context, so it depends on both being set.
			context = activity.getApplicationContext();
			setCurrentContext(context);
			SQLiteDatabase.loadLibs(context);
			EasyTracker.getInstance().setContext(activity);
			initialized = true;
			assetManager = context.getAssets();
			LanguagesUtils.getInstance();
			GlosbeService.getInstance();
			GlosbeService.getInstance().getAvailableDataProviders();
			WebResourcesManager.getInstance();
			new DownloadServiceConnectionMonitorEventHandler();
		}
		// setup default dictionary if none previous
		if (!PreferenceManager.getDefaultSharedPreferences(context).contains(InfrastructureUtil.LANGUAGE_FROM)) {
			// Reached only when no source language has been stored yet. For example, if the device
			// language resolves to the "uk" entry, the pair is stored as from "uk" and dest "ar";
			// any other application language gives from "ar" and dest "uk".
			Language appLanguage = LanguagesUtils.getInstance().getApplicationLanguage();
			Language fromLanguageDefault = LanguagesUtils.getInstance().getLanguageForIsoCode("ar");
			Language toLanguageDefault = LanguagesUtils.getInstance().getLanguageForIsoCode("uk");
			if (appLanguage != null && toLanguageDefault.getCode().equals(appLanguage.getCode())) {
				setFromLanguage(toLanguageDefault);
				setDestLanguage(fromLanguageDefault);
			} else {
				setFromLanguage(fromLanguageDefault);
				setDestLanguage(toLanguageDefault);
			}
		}
	}

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	public static void setContext(Context context) {
	}

	public static Context getContext() {
		return context;
	}

	public static void setCurrentContext(Context context) {
		InfrastructureUtil.currentContext = context;
	}

	public static Context getCurrentContext() {
		return currentContext;
	}

	public static InputMethodManager getInputMethodManager() {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private static final String LANGUAGE_FROM = "language_from";
	private static final String LANGUAGE_DEST = "language_dest";
	private static final String LANGUAGE_FROM_JSON = "language_from_json";
	private static final String LANGUAGE_DEST_JSON = "language_dest_json";

	public static Language getFromLanguage() {
		// The stored code goes through LanguagesUtils, which tries the code map first and then the
		// ISO map. If neither knows the code, the "ar" entry is used instead.
		String langCode = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_FROM, "ar");
		Language lang = LanguagesUtils.getInstance().getLanguageForIsoCode(langCode);
		if (lang == null) {
			lang = LanguagesUtils.getInstance().getLanguageForIsoCode("ar");
		}
		return lang;
	}

	public static Language getFromLanguageFromJson() {
		return getLanguageFromJson(LANGUAGE_FROM_JSON);
	}

	public static Language getDestLanguageFromJson() {
		return getLanguageFromJson(LANGUAGE_DEST_JSON);
	}

	private static Language getLanguageFromJson(String key) {
		String langJson = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
		// A missing key gives null, and a blank value also returns null without parsing.
		return org.apache.commons.lang.StringUtils.isNotBlank(langJson) ? new Language(langJson) : null;
	}
	
	public final static String USE_OFFLINE_DICTIONARY = "use_offline_dictionary_if_available";

	public final static String USE_ONLINE_DICTIONARY = "use_online_dictionary";
	
	public static boolean isOnlineDictionaryEnabled() {
		// Both dictionary switches default to true, so a fresh install allows online and offline
		// lookups.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USE_ONLINE_DICTIONARY, true);
	}
	
	public static boolean isOfflineDictionaryEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USE_OFFLINE_DICTIONARY, true);
	}

	public static Language getDestLanguage() {
		// Mirrors getFromLanguage, with "uk" as both the preference default and the fallback when
		// the stored code is unknown.
		String langCode = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_DEST, "uk");
		Language lang = LanguagesUtils.getInstance().getLanguageForIsoCode(langCode);
		if (lang == null) {
			lang = LanguagesUtils.getInstance().getLanguageForIsoCode("uk");
		}
		return lang;
	}

	public static void setFromLanguage(Language language) {
		setLanguage(LANGUAGE_FROM, LANGUAGE_FROM_JSON, language, true);
	}

	public static void setDestLanguage(Language language) {
		setLanguage(LANGUAGE_DEST, LANGUAGE_DEST_JSON, language, true);
	}

	final static String CACHE_ENABLED = "cache_enabled";

	public static void setCacheEnabled(boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(CACHE_ENABLED, enabled).commit();
	}

	public static boolean getCacheEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CACHE_ENABLED, true);
	}

	public static DatabaseDataProvider getDatabaseDataProvider() throws GlosbeException {
		return DatabaseDataProvider.getInstance(context); 
	}

	public static void flipLanguages() {
		// Both languages are read before either is written, so the second write does not see the
		// first. Only the second setLanguage posts a DictionaryChangedEvent, so one swap gives one
		// change event followed by one DictionariesStateChangedEvent.
		Language fromLang = getFromLanguage();
		Language destLang = getDestLanguage();
		setLanguage(LANGUAGE_FROM, LANGUAGE_FROM_JSON, destLang, false);
		setLanguage(LANGUAGE_DEST, LANGUAGE_DEST_JSON, fromLang, true);
		EventBusService.post(new DictionariesStateChangedEvent());
	}

	/**
	 * The language is first registered in LanguagesUtils so that later lookups by its code
	 * resolve. Then its code and its JSON form are committed together in one edit. The JSON lets a
	 * rebuilt LanguagesUtils restore a language that is missing from the asset list.
	 */
	private static void setLanguage(String key, String jsonKey, Language lang, boolean sendEvent) {
		LanguagesUtils.getInstance().addLanguage(lang);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, lang.getCode()).putString(jsonKey, lang.toJsonStr()).commit();
		if (sendEvent) {
			EventBusService.post(new DictionaryChangedEvent());
		}
	}

	public static void forceOfflineDictionary() {
		// Sets only the offline flag; the online flag keeps its value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(InfrastructureUtil.USE_OFFLINE_DICTIONARY, true).commit();
		EventBusService.post(new DictionariesStateChangedEvent());
	}

	public static void forceOnlineDictionary() {
		// Turns offline use off and online use on in the same commit, then tells listeners that
		// dictionary availability changed.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(InfrastructureUtil.USE_OFFLINE_DICTIONARY, false)
				.putBoolean(InfrastructureUtil.USE_ONLINE_DICTIONARY, true).commit();
		EventBusService.post(new DictionariesStateChangedEvent());
	}

	public static boolean isScreenLarge() {
		// The masked size is compared as a number: the platform codes for large (3) and xlarge (4)
		// pass, while small (1) and normal (2) do not.
		return (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void setMaxCacheEntries(int maxCacheEntries) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("max_cache_entries", maxCacheEntries).commit();
	}

	public static int getMaxCacheEntries() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("max_cache_entries", GlosbeConstants.MAX_CACHE_ENTRIES_DEFAULT);
	}

	public static Encoder getEncoder() {
		// Created once with a shuffling algorithm and then reused by generateToken.
		if (encoder == null) {
			encoder = new Encoder();
			encoder.addAlgorithm(new ShufflingAlgorithm());
		}
		return encoder;
	}

	public static String getCurrentDictionaryName() {
		StringBuilder nameSb = new StringBuilder(100);
		nameSb.append(InfrastructureUtil.getFromLanguage().getLocalName());
		nameSb.append("-");
		nameSb.append(InfrastructureUtil.getDestLanguage().getLocalName());
		return nameSb.toString();
	}

	public static String getCurrentDictionaryLocation() {
		// The label comes from a string resource whose id the current data provider supplies,
		// resolved against the application context.
		return InfrastructureUtil.getContext().getResources().getString(GlosbeService.getInstance().getAvailableDataProviders().getNameResource());
	}

	public static String getCurrentDictionaryNameAndLocation() {
		StringBuilder nameAndLocationSb = new StringBuilder(100);
		nameAndLocationSb.append(InfrastructureUtil.getCurrentDictionaryName());
		nameAndLocationSb.append(" (");
		nameAndLocationSb.append(InfrastructureUtil.getCurrentDictionaryLocation());
		nameAndLocationSb.append(")");
		return nameAndLocationSb.toString();
	}

	public static void hideSoftKeyboard(View view) {
		InfrastructureUtil.getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String getLocalizedString(int id) {
		return getCurrentContext().getResources().getString(id);
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getCurrentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network, which happens when nothing is connected, counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static boolean isNetworkMetered() {
		boolean ret = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getCurrentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			// From API 16 the platform decides. On older releases the result is true only for the
			// mobile connection types listed, and false when nothing is connected.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ret = connectivityManager.isActiveNetworkMetered();
			} else {
				// before API 16 treat any mobile connection as metered
				ret = activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN
						|| activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS
						|| activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_SUPL;
			}
		}
		return ret;
	}

	public static List<FsSpaceInfo> getAvailableStorageOptions() {
		List<FsSpaceInfo> ret = new ArrayList<FsSpaceInfo>();

		// External storage is listed first and only when it is mounted; internal data storage is
		// always added last.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			long bytesAvailable;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
			} else {
				bytesAvailable = stat.getAvailableBytes();
			}
			ret.add(new FsSpaceInfo(getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath()), FsSpaceInfo.StorageMediaType.EXTERNAL));
		}

		ret.add(new FsSpaceInfo(getAvailableSpace(Environment.getDataDirectory().getAbsolutePath()), FsSpaceInfo.StorageMediaType.INTERNAL));

		return ret;
	}

	public static long getAvailableSpace(String path) {
		StatFs stat = new StatFs(path);
		long bytesAvailable;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Both factors are widened to long before multiplying so the product does not overflow
			// int: 4096-byte blocks × 1,000,000 free blocks = 4,096,000,000, above int's maximum
			// of 2,147,483,647.
			bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		} else {
			bytesAvailable = stat.getAvailableBytes();
		}
		return bytesAvailable;
	}

	public static boolean isRTL() {
		return isRTL(Locale.getDefault());
	}

	public static boolean isRTL(Locale locale) {
		// Classifies only the first character of the locale's display name, which is written in
		// the default locale. An Arabic-script first letter gives
		// DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC, and a Latin one gives left-to-right.
		final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
		return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	public static boolean isUsingLocalDatabase() {
		// True only when a local data provider exists and the user has not turned off offline use.
		return GlosbeService.getInstance().isLocalDataProviderAvailable() && isOfflineDictionaryEnabled();
	}

	public static String generateToken(String url) throws EncoderException {
		// The current time in milliseconds is part of the plaintext, so two calls for the same URL
		// generally give different tokens. The encoded string is Base64 URL-safe encoded, then
		// URL-encoded so it can go into a query string.
		String token = getEncoder().encode("Glosbe Mobile " + url + " " + new Date().getTime());
		return URLEncoder.encode(Base64.encodeToString(token.getBytes(), Base64.URL_SAFE));
	}
	
	public static void reportError(final String message, final Exception exception) {
		// Does nothing when offline. Otherwise the POST is sent on a new thread so the caller is
		// not blocked, and any failure there, including HttpUtil's own network check, is only
		// logged.
		if (isNetworkAvailable()) {
			new Thread(new Runnable() {
				public void run() {
					try {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw, true);
						exception.printStackTrace(pw);
						HttpClient client = HttpUtil.getHttpClient();
						// The endpoint can be replaced through the dictionary.report.url system
						// property.
						HttpPost post = new HttpPost(System.getProperty("dictionary.report.url", "http://errors.dictionary.example/reportError"));
						List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
						urlParameters.add(new BasicNameValuePair("message", message));
						urlParameters.add(new BasicNameValuePair("exception", sw.toString()));
						post.setEntity(new UrlEncodedFormEntity(urlParameters));
						client.execute(post);
					} catch (Throwable t) {
						Log.e(InfrastructureUtil.class.getName(), "Can't communicate", t);
					}
				}
				
			}).start();
		}
	}
}
