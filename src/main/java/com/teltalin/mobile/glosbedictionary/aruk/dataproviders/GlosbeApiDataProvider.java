/*
 * Fetches dictionary data from the Glosbe web API and turns its JSON responses into model objects.
 * Each query method calls makeGlosbeApiQuery, which builds the URL from an ApiQueryTypes entry
 * plus name/value pairs encoded by convertToQueryParameters, appends a signed token, and returns
 * either a cached response or a fresh HTTP response that it then caches when caching is on.
 * getPhraseDetails parses the richest response: it builds a map of authors first and then looks
 * authors up by id from translations, examples and images. getTranslationMemory reuses
 * getPhraseDetails, and availability depends only on network state.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.cache.DictionaryCacheService;
import com.teltalin.mobile.glosbedictionary.aruk.model.AdditionalFields;
import com.teltalin.mobile.glosbedictionary.aruk.model.Author;
import com.teltalin.mobile.glosbedictionary.aruk.model.EntityWithLanguageAuthorAndText;
import com.teltalin.mobile.glosbedictionary.aruk.model.ImagePreset;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;
import com.teltalin.mobile.glosbedictionary.aruk.model.SimmilarPair;
import com.teltalin.mobile.glosbedictionary.aruk.model.TranslationMemory;
import com.teltalin.mobile.glosbedictionary.aruk.util.HttpUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.LanguagesUtils;
import com.soltaria.encoding.EncoderException;
import com.soltaria.encoding.EncodingUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// data provider backed by the Glosbe API
public class GlosbeApiDataProvider implements DataProvider {
	/**
	 * Base endpoint, overridable through the "dictionary.api.url" system property; each query
	 * type's path segment is appended directly, so the value must end with a slash.
	 */
	private static final String GLOSBE_API_URL = System.getProperty("dictionary.api.url", "https://mapi.glosbe.com/mapi/");
	public static final int QUERY_TYPE_GET_TRANSLATIONS_LIST = 1;
	public static final int QUERY_TYPE_GET_PHRASE_DETAILS = 2;
	
	// get phrase details: translations, translation-memory examples, images and similar phrases
	// @from - base language
	// @to - translation language
	// @phrase - base phrase
	@Override
	public PhraseDetails getPhraseDetails(String phrase, Language from, Language to) throws GlosbeException {
		PhraseDetails result = new PhraseDetails();
		
		// Cached responses may be reused here, so repeated lookups of the same phrase and language
		// pair can work offline.
		String response = makeGlosbeApiQuery(ApiQueryTypes.PHRASE_DETAILS,
				true,
				"phrase", phrase,
				"from", from.getCode(),
				"dest", to.getCode());
		
		// A JSONException anywhere below is reported to analytics rather than thrown, so the
		// caller gets whatever was filled in before the failure; an empty or malformed response
		// yields a PhraseDetails with nothing set.
		try {
			JSONObject dataJson = new JSONObject(response);
			
			String destLang = dataJson.getString("dest");
			String fromLang = dataJson.getString("from");
			String text = dataJson.getString("phrase");
			
			result.setLang(fromLang);
			result.setDestLang(destLang);
			result.setText(text);
			
			// Authors are keyed by their numeric id so that translations, examples and image
			// mappings, which carry only ids, can share the same Author objects.
			Map<Integer, Author> authorMap = new HashMap<Integer, Author>();
			
			if (dataJson.has("authors")) {
				JSONObject authorsJson = dataJson.getJSONObject("authors");
				Iterator<String> keys = authorsJson.keys();
				
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject elem = authorsJson.getJSONObject(key);
					
					Author author = new Author();
					author.setId(elem.getInt("id"));
					if (elem.has("N")) {
						author.setName(elem.getString("N"));
					}
					String url = null;
					if (elem.has("U")) {
						url = elem.getString("U");
					}
					
					// A missing, blank or literal "null" URL becomes the empty string, so every
					// parsed author ends up with a non-null URL.
					if (url != null && StringUtils.isNotBlank(url) && !"null".equals(url)) {
						author.setUrl(url);
					} else {
						author.setUrl(StringUtils.EMPTY);
					}
					
					authorMap.put(author.getId(), author);
				}
			}
			
			if (dataJson.has("fromPhraseFields")) {
				result.setFields(AdditionalFields.fromJsonObject(dataJson.getJSONObject("fromPhraseFields")));
			}
			
			/* translations "tuc" */
			if (dataJson.has("tuc")) {
				JSONArray tucs = dataJson.getJSONArray("tuc");
				
				for (int i = 0; i < tucs.length(); i++) {
					JSONObject tuc = tucs.getJSONObject(i);
					
					PhraseAndMeanings phraseAndMeanings = new PhraseAndMeanings();
					
					if (tuc.has("phrase")) {
						JSONObject phraseObj = tuc.getJSONObject("phrase");
						phraseAndMeanings.setText(phraseObj.getString("text"));
						phraseAndMeanings.setLang(phraseObj.getString("language"));
						
						if (tuc.has("audio")) {
							JSONArray audioArray = tuc.getJSONArray("audio");
							for (int n = 0; n < audioArray.length(); n++) {
								String value = audioArray.getString(n);
								
								if (value.startsWith("//")) {
									value = "https:" + value;
								}
								phraseAndMeanings.addAudio(value);
							}
						}
					}
					
					if (tuc.has("toPhraseFields")) {
						phraseAndMeanings.setPhraseFields(AdditionalFields.fromJsonObject(tuc.getJSONObject("toPhraseFields")));
					}
					
					if (tuc.has("toPhraseMeaningFields")) {
						phraseAndMeanings.setMeaningFields(AdditionalFields.fromJsonObject(tuc.getJSONObject("toPhraseMeaningFields")));
					}
					
					if (tuc.has("authors")) {
						JSONArray authors = tuc.getJSONArray("authors");
						
						// Only the first author id is used; an id absent from the author map
						// leaves the translation without an author.
						if (authors.length() > 0) {
							Author author = authorMap.get(authors.getInt(0));
							if (author != null)
								phraseAndMeanings.setAuthor(author);
						}
					}
					
					// meanings
					if (tuc.has("meanings")) {
						JSONArray meanings = tuc.getJSONArray("meanings");
						
						for (int j = 0; j < meanings.length(); j++) {
							JSONObject meaning = meanings.getJSONObject(j);
							
							Meaning curMeaning = new Meaning();
							curMeaning.setLang(meaning.getString("language"));
							// Meaning text arrives HTML-escaped and is unescaped here, e.g.
							// "&amp;" becomes "&"; the translated phrase text above is stored as
							// received.
							curMeaning.setText(StringEscapeUtils.unescapeHtml(meaning.getString("text")));
							phraseAndMeanings.addMeaning(curMeaning);
						}
					}
					
					result.addTranslation(phraseAndMeanings);
				}
			}
			/* translations "tuc" finished */
			
			/* translation-memory examples */
			if (dataJson.has("examples")) {
				JSONArray examples = dataJson.getJSONArray("examples");
				
				for (int i = 0; i < examples.length(); i++) {
					JSONObject example = examples.getJSONObject(i);
					
					EntityWithLanguageAuthorAndText fromLangExample = new EntityWithLanguageAuthorAndText();
					fromLangExample.setText(example.getString("first"));
					// Example entries carry no language of their own, so the response's top-level
					// from and dest codes are applied to each side.
					fromLangExample.setLang(fromLang);
					
					EntityWithLanguageAuthorAndText toLangExample = new EntityWithLanguageAuthorAndText();
					toLangExample.setText(example.getString("second"));
					toLangExample.setLang(destLang);
					
					// A single author id is applied to both sides of the pair.
					if (example.has("author")) {
						Author author = authorMap.get(example.getInt("author"));
						
						if (author != null) {
							fromLangExample.setAuthor(author);
							toLangExample.setAuthor(author);
						}
					}
					
					Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> pair = new Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>(
							fromLangExample, toLangExample);
					
					result.addTmemPair(pair);
				}
			}
			/* translation-memory examples finished */
			
			if (dataJson.has("images")) {
				JSONObject images = dataJson.getJSONObject("images");
				
				String baseUrl = images.getString("url"/* base url for images */);
				
				final List<ImagePreset> presets = new ArrayList<ImagePreset>();
				
				JSONObject presetsJson = images.getJSONObject("presets");
				Iterator<String> keys = presetsJson.keys();
				
				while (keys.hasNext()) {
					String currentKey = keys.next();
					JSONObject currentPresetObject = presetsJson.getJSONObject(currentKey);
					
					presets.add(new ImagePreset(currentPresetObject.getInt("w"), currentPresetObject.getInt("h"), currentKey));
				}
				
				// largest presets first
				Collections.sort(presets, new Comparator<ImagePreset>() {
					@Override
					public int compare(ImagePreset lhs, ImagePreset rhs) {
						// The result equals (rhs.width - lhs.width) * 10000 + (lhs.height -
						// rhs.height), so wider presets sort first, and on equal width the shorter
						// one comes first; e.g. widths 200 and 100 give -1000000 plus the height
						// difference, putting the 200 preset first. Width only dominates while
						// height differences stay below 10000.
						return ((lhs.getWidth() - rhs.getWidth()) * 10000 - (lhs.getHeight() - rhs.getHeight())) * -1;
					}
				});

				JSONObject imageFileMap = images.getJSONObject("files");

				keys = imageFileMap.keys();

				// Each image gets a running index in the order the file keys are iterated, and
				// every image receives the same sorted preset list.
				int phraseImageIndex = 0;
				while (keys.hasNext()) {
					String currentKey = keys.next();

					JSONArray currentMappings = imageFileMap.getJSONArray(currentKey);
					
					PhraseImage currentPhraseImage = new PhraseImage(currentKey, baseUrl, presets, phraseImageIndex);
					phraseImageIndex++;
					
					// Authors and target phrases are added in pairs, one of each per mapping, so
					// their positions line up; the author is whatever the map holds for that id,
					// which is null for an id not listed among the top-level authors.
					for (int i = 0; i < currentMappings.length(); i++) {
						Author auth = authorMap.get(currentMappings.getJSONObject(i).getInt("authorId"));
						currentPhraseImage.addAuthor(auth);
						currentPhraseImage.addTargetPhrase(currentMappings.getJSONObject(i).getString("targetPhrase"));
					}
					
					result.addImage(currentPhraseImage);
				}
			}
			
			if (dataJson.has("simmilar")) {
				List<SimmilarPair> simmilarTranslations = new ArrayList<SimmilarPair>();
				
				JSONObject simmilarJsonObj = dataJson.getJSONObject("simmilar");
				
				Iterator<?> keyIterator = simmilarJsonObj.keys();
				while (keyIterator.hasNext()) {
					Object key = keyIterator.next();
					// Values are converted with toString, so any JSON value type becomes a string.
					simmilarTranslations.add(new SimmilarPair(key.toString(), simmilarJsonObj.get(key.toString()).toString()));
				}
				// An empty similar-phrases object leaves the result's similar translations
				// untouched rather than setting an empty list.
				if (!simmilarTranslations.isEmpty()) {
					result.setSimmilarTranslations(simmilarTranslations);
				}
			}
			
		} catch (JSONException e) {
			EasyTracker.getTracker().sendException(
					String.format("phrase: %s, dict: %s-%s,  msg: %s", phrase, from.getCode(),
							to.getCode(), e.getMessage()), e,
					false);
		}
		
		return result;
	}
	
	/**
	 * Each entry pairs an API path segment with fixed extra parameters; those extras start with
	 * "&", so they only form a valid query when at least one name/value pair has already produced
	 * the leading "?".
	 */
	public enum ApiQueryTypes {
		TRANSLATIONS_LIST("translate_suggest", "&format=json"),
		PHRASE_DETAILS("translate", "&tm=true&format=json&images=true&audio=true"),
		GET_LANGUAGES("getLanguages", "&format=json"),
		GET_PHRASES("phrases", "&format=json");
		
		public final String query;
		public final String additionalQueryParameters;
		
		ApiQueryTypes(String query) {
			this.query = query;
			// The one-argument constructor leaves the extras empty, so the URL ends with the
			// encoded caller parameters.
			this.additionalQueryParameters = StringUtils.EMPTY;
		}
		
		ApiQueryTypes(String query, String additionalQueryParameters) {
			this.query = query;
			this.additionalQueryParameters = additionalQueryParameters;
		}
	}
	
	// makes glosbe api query and returns response from them
	// cached responses are used only when useCache is true
	private String makeGlosbeApiQuery(ApiQueryTypes queryType, boolean useCache, String... params) throws GlosbeException {
		// Layout is base URL, path segment, "?name=value&..." from the caller, then the fixed
		// extras, e.g.
		// ".../translate?phrase=cat&from=en&dest=pl&tm=true&format=json&images=true&audio=true".
		String url = GLOSBE_API_URL + queryType.query + convertToQueryParameters(params) + queryType.additionalQueryParameters;
		
		// full url is signed with a token: md5, encoded, then base64
		try {
			// calculate md5
			String md5 = com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils.MD5(url);
			
			// encode md5 and calculate base64 of it
			byte[] encodedBytes = InfrastructureUtil.getEncoder().encode(md5).getBytes("UTF-8");
			String token = EncodingUtils.base64Encode(encodedBytes);
			
			// add token to the url
			url += "&token=" + token;
			
		} catch (java.io.UnsupportedEncodingException e) {
			// If signing fails the exception is only reported and the request proceeds with the
			// unsigned URL.
			EasyTracker.getTracker().sendException("Can't encode query " + url, e, false);
		} catch (EncoderException e) {
			EasyTracker.getTracker().sendException("Can't encode query " + url, e, false);
		}
		
		String response;
		
		// The cache is keyed by the final URL including the token, and it is consulted before the
		// network check so cached answers are served even offline.
		if (useCache && InfrastructureUtil.getCacheEnabled()) {
			response = DictionaryCacheService.getCachedResponse(url);
			
			if (response != null) {
				return response;
			}
		}
		
		// Only a cache miss or a disabled cache reaches this point, so a lack of network fails the
		// call only when no cached answer was found.
		if (!InfrastructureUtil.isNetworkAvailable()) {
			throw new GlosbeException("Internet connection isn't available");
		}
		
		response = HttpUtil.getResponseContent(url);
		
		// Storing is governed only by the global cache setting, not by useCache, so responses
		// fetched with useCache false are still written to the cache.
		if (InfrastructureUtil.getCacheEnabled() && StringUtils.isNotBlank(response)) {
			// only non-blank responses are cached
			DictionaryCacheService.putResponseIntoCache(url, response);
		}
		
		return response;
	}
	
	@Override
	public List<Language> getLanguages(String phrase, Language locale) throws GlosbeException {
		// Language lists bypass the cache on reads; unlike getPhraseDetails, a JSON error here is
		// rethrown as GlosbeException.
		String response = makeGlosbeApiQuery(ApiQueryTypes.GET_LANGUAGES, false, "query", phrase, "locale", locale.getCode());
		
		try {
			JSONObject object = new JSONObject(response);
			
			JSONArray languages = object.getJSONArray("languages");
			return LanguagesUtils.parseLanguagesJson(languages);
			
		} catch (JSONException e) {
			throw new GlosbeException(e);
		}
	}
	
	@Override
	public Pair<List<String>, List<String>> getPhrases(String phrase, GetPhrasesFetchType fetchType, Language from, Language dest) throws GlosbeException {
		// The fetch type is sent as the enum constant's name; both "before" and "after" arrays are
		// required, and a missing one raises GlosbeException.
		String response = makeGlosbeApiQuery(ApiQueryTypes.GET_PHRASES, true, "query", phrase, "from", from.getCode(), "dest", dest.getCode(), "type",
				fetchType.name());
		
		try {
			JSONObject json = new JSONObject(response);
			
			// The pair's first list holds the "before" phrases and its second the "after" phrases,
			// each in array order.
			Pair<List<String>, List<String>> ret = new Pair<List<String>, List<String>>(new ArrayList<String>(), new ArrayList<String>());
			
			JSONArray before = json.getJSONArray("before");
			JSONArray after = json.getJSONArray("after");
			
			for (int i = 0; i < before.length(); i++) {
				ret.first.add(before.getString(i));
			}
			
			for (int i = 0; i < after.length(); i++) {
				ret.second.add(after.getString(i));
			}
			
			return ret;
		} catch (JSONException e) {
			throw new GlosbeException(e);
		}
	}
	
	@Override
	public boolean getSupportsPhraseDetails() {
		return true;
	}
	
	@Override
	public boolean getSupportsGetTranslationMemory() {
		return true;
	}
	
	@Override
	public boolean getSupportsGetLanguages() {
		return true;
	}
	
	@Override
	public boolean getSupportsGetPhrases() {
		return true;
	}
	
	// converts array of strings to query parameter string
	// s holds alternating parameter names and values
	private String convertToQueryParameters(String... s) throws GlosbeException {
		String retVal = "";
		
		// With no arguments the URL gets no "?" at all.
		if ((s == null) || (s.length == 0)) {
			return retVal;
		}
		
		// yes, must be even
		if ((s.length % 2) != 0) {
			throw new GlosbeException("Expecting even number of parameters");
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Only values are URL-encoded, names are appended as given; e.g. ("phrase", "a b", "from",
		// "en") gives "?phrase=a+b&from=en".
		for (int i = 0; i < s.length; i += 2) {
			if (sb.length() > 0) {
				sb.append("&");
			} else {
				sb.append("?");
			}
			// encode arguments before appending
			try {
				sb.append(s[i] + "=" + URLEncoder.encode(s[i + 1], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new GlosbeException("Can't encode parameter value: " + s[i] + "=" + s[i + 1], e);
			}
		}
		
		retVal = sb.toString();
		
		return retVal;
	}
	
	@Override
	public TranslationMemory getTranslationMemory(String phrase, Language from, Language to) throws GlosbeException {
		TranslationMemory result = new TranslationMemory();
		// This performs a full phrase-details request, served from the same cache entry when
		// present, and keeps only the example pairs; a parse failure there yields an empty set of
		// pairs rather than an exception.
		result.setTmemPairs(getPhraseDetails(phrase, from, to).getTmemPairs());
		return result;
	}
	
	@Override
	public boolean isAvailable() {
		// Availability reflects network state only, even though cached responses could still be
		// served offline.
		return InfrastructureUtil.isNetworkAvailable();
	}
	
}
