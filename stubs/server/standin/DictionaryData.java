/*
 * Stand-in for the data behind the online dictionary servers, which can't be reached here: reads
 * dictionary-data.txt and computes the answers of the dictionary API (translate, phrases,
 * getLanguages) from it. DictionaryServer serves them; DictionaryFile builds the offline
 * dictionaries from the same data.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DictionaryData {
	static class Language {
		String code;
		String iso;
		Map<String, String> names = new LinkedHashMap<String, String>();
	}

	static class Author {
		int id;
		String name;
		String url;
		String about;
	}

	static class Pair {
		String a;
		String b;
		List<Entry> entries = new ArrayList<Entry>();
	}

	static class Entry {
		String phrase;
		Map<String, List<String>> fields;
		List<Translation> translations = new ArrayList<Translation>();
		List<String[]> examples = new ArrayList<String[]>();
		List<String[]> images = new ArrayList<String[]>();
		List<String> similar = new ArrayList<String>();
	}

	static class Translation {
		// null for a translation of meanings only
		String text;
		int votes;
		int author;
		Map<String, List<String>> fields;
		String meaningA;
		String meaningB;
	}

	// Phrases sorted as the offline dictionaries order them: by the lowercase form.
	static final Comparator<String> PHRASE_ORDER = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			int diff = lhs.toLowerCase().compareTo(rhs.toLowerCase());
			return diff != 0 ? diff : lhs.compareTo(rhs);
		}
	};

	List<Language> languages = new ArrayList<Language>();
	Map<Integer, Author> authors = new LinkedHashMap<Integer, Author>();
	List<Pair> pairs = new ArrayList<Pair>();
	Set<String> audioFiles = new HashSet<String>();
	Set<String> imageFiles = new HashSet<String>();

	static DictionaryData load() throws IOException {
		DictionaryData data = new DictionaryData();
		BufferedReader reader = new BufferedReader(new InputStreamReader(DictionaryServer.class.getResourceAsStream("dictionary-data.txt"), "UTF-8"));
		try {
			Pair pair = null;
			Entry entry = null;
			Translation translation = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				String kind = f[0];
				if (kind.equals("language")) {
					Language language = new Language();
					language.code = f[1];
					language.iso = f[2];
					for (int i = 3; i < f.length; i++) {
						int eq = f[i].indexOf('=');
						language.names.put(f[i].substring(0, eq), f[i].substring(eq + 1));
					}
					data.languages.add(language);
				} else if (kind.equals("author")) {
					Author author = new Author();
					author.id = Integer.parseInt(f[1]);
					author.name = f[2];
					author.url = f[3];
					author.about = f[4];
					data.authors.put(author.id, author);
				} else if (kind.equals("pair")) {
					pair = new Pair();
					pair.a = f[1];
					pair.b = f[2];
					data.pairs.add(pair);
				} else if (kind.equals("phrase")) {
					entry = new Entry();
					entry.phrase = f[1];
					entry.fields = data.parseFields(f[2]);
					pair.entries.add(entry);
				} else if (kind.equals("translation")) {
					translation = new Translation();
					translation.text = f[1].length() > 0 ? f[1] : null;
					translation.votes = Integer.parseInt(f[2]);
					translation.author = Integer.parseInt(f[3]);
					translation.fields = data.parseFields(f[4]);
					entry.translations.add(translation);
				} else if (kind.equals("meaning")) {
					translation.meaningA = f[1].length() > 0 ? f[1] : null;
					translation.meaningB = f[2].length() > 0 ? f[2] : null;
				} else if (kind.equals("example")) {
					entry.examples.add(new String[] { f[1], f[2], f[3] });
				} else if (kind.equals("image")) {
					entry.images.add(new String[] { f[1], f[2], f[3] });
					data.imageFiles.add(f[1]);
				} else if (kind.equals("similar")) {
					entry.similar.add(f[1]);
				} else {
					throw new IOException("Unknown line in dictionary-data.txt: " + line);
				}
			}
		} finally {
			reader.close();
		}
		return data;
	}

	private Map<String, List<String>> parseFields(String spec) {
		if (spec.length() == 0) {
			return null;
		}
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		for (String field : spec.split(";")) {
			int eq = field.indexOf('=');
			String name = field.substring(0, eq);
			String value = field.substring(eq + 1);
			if (name.equals("audio")) {
				audioFiles.add(value);
			}
			if (!fields.containsKey(name)) {
				fields.put(name, new ArrayList<String>());
			}
			fields.get(name).add(value);
		}
		return fields;
	}

	/**
	 * The pair of the two languages, in either order, or null.
	 */
	Pair findPair(String from, String dest) {
		for (Pair pair : pairs) {
			if ((pair.a.equals(from) && pair.b.equals(dest)) || (pair.a.equals(dest) && pair.b.equals(from))) {
				return pair;
			}
		}
		return null;
	}

	/**
	 * The distinct phrases of one side of the pair, in PHRASE_ORDER.
	 */
	static List<String> sidePhrases(Pair pair, boolean sideA) {
		Set<String> phrases = new LinkedHashSet<String>();
		for (Entry entry : pair.entries) {
			if (sideA) {
				phrases.add(entry.phrase);
			} else {
				for (Translation translation : entry.translations) {
					if (translation.text != null) {
						phrases.add(translation.text);
					}
				}
			}
		}
		List<String> sorted = new ArrayList<String>(phrases);
		Collections.sort(sorted, PHRASE_ORDER);
		return sorted;
	}

	/**
	 * The phrases of the from side around the query: the anchor is the phrase equal to the query,
	 * else the first one not below it ignoring case; "before" ends just before the anchor and
	 * "after" starts with it. The window sizes are those of the offline dictionaries.
	 */
	Map<String, Object> phrases(String from, String dest, String query, String type) {
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		Pair pair = findPair(from, dest);
		if (pair != null) {
			List<String> phrases = sidePhrases(pair, pair.a.equals(from));
			int anchor = phrases.indexOf(query);
			if (anchor < 0) {
				anchor = 0;
				while (anchor < phrases.size() && phrases.get(anchor).toLowerCase().compareTo(query.toLowerCase()) < 0) {
					anchor++;
				}
			}
			int countBefore = 30;
			int countAfter = 70;
			if ("BEFORE".equals(type)) {
				countBefore = 70;
				countAfter = 0;
			} else if ("AFTER".equals(type)) {
				countBefore = 0;
				countAfter = 70;
			}
			before.addAll(phrases.subList(Math.max(0, anchor - countBefore), anchor));
			after.addAll(phrases.subList(anchor, Math.min(phrases.size(), anchor + countAfter)));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("before", before);
		answer.put("after", after);
		return answer;
	}

	/**
	 * The languages with a name, in any language, starting with the query (ignoring case).
	 */
	Map<String, Object> languages(String query) {
		List<Object> found = new ArrayList<Object>();
		for (Language language : languages) {
			for (String name : language.names.values()) {
				if (name.toLowerCase().startsWith(query.toLowerCase())) {
					Map<String, Object> json = new LinkedHashMap<String, Object>();
					json.put("code", language.code);
					json.put("iso", language.iso);
					json.put("names", language.names);
					found.add(json);
					break;
				}
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("languages", found);
		return answer;
	}

	/**
	 * The entry of the phrase: translations, fields, authors, examples, images and similar phrases.
	 * From language B the pair's entries are read the other way round. A phrase the data lacks
	 * gives the answer without "tuc".
	 */
	Map<String, Object> translate(String from, String dest, String phrase, String baseUrl) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("from", from);
		answer.put("dest", dest);
		answer.put("phrase", phrase);
		Pair pair = findPair(from, dest);
		if (pair == null) {
			return answer;
		}
		boolean forward = pair.a.equals(from);
		// the matching (entry, translation) pairs: from A the translations of the phrase's entry,
		// from B the translations whose text is the phrase
		List<Entry> matchedEntries = new ArrayList<Entry>();
		List<Translation> matchedTranslations = new ArrayList<Translation>();
		Map<String, List<String>> phraseFields = null;
		for (Entry entry : pair.entries) {
			if (forward && entry.phrase.equals(phrase)) {
				phraseFields = entry.fields;
				for (Translation translation : entry.translations) {
					matchedEntries.add(entry);
					matchedTranslations.add(translation);
				}
			} else if (!forward) {
				for (Translation translation : entry.translations) {
					if (phrase.equals(translation.text)) {
						if (phraseFields == null) {
							phraseFields = translation.fields;
						}
						matchedEntries.add(entry);
						matchedTranslations.add(translation);
					}
				}
			}
		}
		if (matchedTranslations.isEmpty()) {
			return answer;
		}
		Set<Integer> authorIds = new LinkedHashSet<Integer>();
		Map<String, Object> authorsJson = new LinkedHashMap<String, Object>();
		answer.put("authors", authorsJson);
		if (phraseFields != null) {
			answer.put("fromPhraseFields", fieldsJson(phraseFields, baseUrl));
		}

		// translations, most votes first
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < matchedTranslations.size(); i++) {
			order.add(i);
		}
		final List<Translation> translations = matchedTranslations;
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return translations.get(rhs).votes - translations.get(lhs).votes;
			}
		});
		List<Object> tuc = new ArrayList<Object>();
		for (int i : order) {
			Entry entry = matchedEntries.get(i);
			Translation translation = matchedTranslations.get(i);
			String toText = forward ? translation.text : entry.phrase;
			Map<String, List<String>> toFields = forward ? translation.fields : entry.fields;
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			if (toText != null) {
				Map<String, Object> phraseJson = new LinkedHashMap<String, Object>();
				phraseJson.put("text", toText);
				phraseJson.put("language", dest);
				json.put("phrase", phraseJson);
				if (toFields != null && toFields.containsKey("audio")) {
					json.put("audio", fieldsJson(toFields, baseUrl).get("audio"));
				}
				if (toFields != null) {
					json.put("toPhraseFields", fieldsJson(toFields, baseUrl));
				}
			}
			json.put("authors", Collections.singletonList(translation.author));
			authorIds.add(translation.author);
			List<Object> meanings = new ArrayList<Object>();
			String fromMeaning = forward ? translation.meaningA : translation.meaningB;
			String destMeaning = forward ? translation.meaningB : translation.meaningA;
			if (fromMeaning != null) {
				meanings.add(meaningJson(from, fromMeaning));
			}
			if (destMeaning != null) {
				meanings.add(meaningJson(dest, destMeaning));
			}
			json.put("meanings", meanings);
			tuc.add(json);
		}
		answer.put("tuc", tuc);

		List<Object> examples = new ArrayList<Object>();
		Map<String, Object> files = new LinkedHashMap<String, Object>();
		Map<String, Object> similar = new LinkedHashMap<String, Object>();
		for (Entry entry : new LinkedHashSet<Entry>(matchedEntries)) {
			for (String[] example : entry.examples) {
				Map<String, Object> json = new LinkedHashMap<String, Object>();
				json.put("first", forward ? example[0] : example[1]);
				json.put("second", forward ? example[1] : example[0]);
				json.put("author", Integer.valueOf(example[2]));
				authorIds.add(Integer.valueOf(example[2]));
				examples.add(json);
			}
			for (String[] image : entry.images) {
				if (!files.containsKey(image[0])) {
					files.put(image[0], new ArrayList<Object>());
				}
				Map<String, Object> json = new LinkedHashMap<String, Object>();
				json.put("authorId", Integer.valueOf(image[1]));
				json.put("targetPhrase", forward ? image[2] : entry.phrase);
				authorIds.add(Integer.valueOf(image[1]));
				@SuppressWarnings("unchecked")
				List<Object> mappings = (List<Object>) files.get(image[0]);
				mappings.add(json);
			}
			// a similar phrase with its best translation; from B the best translation is the
			// similar phrase and the A phrase its translation
			for (String similarPhrase : entry.similar) {
				String best = bestTranslation(pair, similarPhrase);
				if (forward) {
					similar.put(similarPhrase, best != null ? best : "");
				} else if (best != null && !best.equals(phrase)) {
					similar.put(best, similarPhrase);
				}
			}
		}
		if (!examples.isEmpty()) {
			answer.put("examples", examples);
		}
		if (!files.isEmpty()) {
			Map<String, Object> images = new LinkedHashMap<String, Object>();
			images.put("url", baseUrl + "/img");
			Map<String, Object> presets = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, int[]> size : DictionaryServer.IMAGE_PRESETS.entrySet()) {
				Map<String, Object> preset = new LinkedHashMap<String, Object>();
				preset.put("w", size.getValue()[0]);
				preset.put("h", size.getValue()[1]);
				presets.put(size.getKey(), preset);
			}
			images.put("presets", presets);
			images.put("files", files);
			answer.put("images", images);
		}
		if (!similar.isEmpty()) {
			answer.put("simmilar", similar);
		}

		for (int id : authorIds) {
			Author author = authors.get(id);
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("id", author.id);
			json.put("N", author.name);
			json.put("U", author.url);
			authorsJson.put(String.valueOf(id), json);
		}
		return answer;
	}

	private static String bestTranslation(Pair pair, String phrase) {
		Translation best = null;
		for (Entry entry : pair.entries) {
			if (entry.phrase.equals(phrase)) {
				for (Translation translation : entry.translations) {
					if (translation.text != null && (best == null || translation.votes > best.votes)) {
						best = translation;
					}
				}
			}
		}
		return best != null ? best.text : null;
	}

	private static Map<String, Object> meaningJson(String language, String text) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("language", language);
		json.put("text", text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
		return json;
	}

	/**
	 * Fields as the API sends them: every value an object {"T": value}; audio names become URLs
	 * on this server.
	 */
	private static Map<String, Object> fieldsJson(Map<String, List<String>> fields, String baseUrl) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, List<String>> field : fields.entrySet()) {
			List<Object> values = new ArrayList<Object>();
			for (String value : field.getValue()) {
				Map<String, Object> t = new LinkedHashMap<String, Object>();
				t.put("T", field.getKey().equals("audio") ? baseUrl + "/audio/" + value : value);
				values.add(t);
			}
			json.put(field.getKey(), values);
		}
		return json;
	}
}
