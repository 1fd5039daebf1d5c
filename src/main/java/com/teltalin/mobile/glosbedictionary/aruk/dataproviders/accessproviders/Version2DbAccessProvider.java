/*
 * Reads translations and alphabetical phrase lists from an SQLCipher dictionary database in the
 * version 2 layout, which is reported as current. A database is supported only when its phrase
 * table has an orderedPhrase column. When both language codes are equal, getPhraseDetails uses a
 * single-language query; otherwise it uses the A/B-direction query, then attaches authors through
 * a second query keyed by meaning id. getPhrases first finds an anchor phrase id and then reads
 * id-ordered windows below and from that anchor.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders.accessproviders;

import android.database.Cursor;
import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.DBAccessProvider;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.GetPhrasesFetchType;
import com.teltalin.mobile.glosbedictionary.aruk.model.Author;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class Version2DbAccessProvider implements DBAccessProvider {
	@Override
	public int getVersion() {
		return 2;
	}
	
	@Override
	public boolean isOutdated() {
		return false;
	}

	@Override
	public PhraseDetails getPhraseDetails(SQLiteDatabase db, String phrase,
			Language fromLang, Language destLang) throws GlosbeException {
		boolean fromALang = fromLang.codeCompareTo(destLang)<=0;
		PhraseDetails phraseDetails = new PhraseDetails();
		phraseDetails.setLang(fromLang.getLocalName());
		phraseDetails.setDestLang(destLang.getLocalName());
		phraseDetails.setText(phrase);
		String query;
		// Equal codes select the single-language query, and fromALang is not used; both meaning
		// texts are then tagged with the same code.
		if (fromLang.getCode().equals(destLang.getCode())) {
			query = getSingleLangPhraseDetailsQuery();
		} else {
			query = getPhraseDetailsQuery(fromALang);
		}
		Cursor phraseCursor = db.rawQuery(query, new String[]{phrase});
		phraseCursor.moveToFirst();
		Map<Integer, Author> meaningIdToauthorMap = new HashMap<Integer, Author>();
		StringBuilder meaningIdsStr = new StringBuilder();
		while (!phraseCursor.isAfterLast()) {
			PhraseAndMeanings pam = new PhraseAndMeanings();
			// In single-language mode this column is always the empty string.
			pam.setText(phraseCursor.getString(0));
			String meaningA = phraseCursor.getString(1);
			String meaningB = phraseCursor.getString(2);
			int votes = phraseCursor.getInt(3);
			// Builds the comma-separated IN list, for example "7, 12", for the author query.
			meaningIdsStr.append((meaningIdsStr.length() > 0? ", " : "")+phraseCursor.getInt(4));
			pam.setId(phraseCursor.getInt(4));
			if (meaningA != null) {
				Meaning meaning = new Meaning();
				meaning.setText(meaningA);
				meaning.setLang(fromLang.getCode());
				pam.addMeaning(meaning);
			}
			if (meaningB != null) {
				Meaning meaning = new Meaning();
				meaning.setText(meaningB);
				meaning.setLang(destLang.getCode());
				pam.addMeaning(meaning);
			}
			pam.setVotes(votes);
			phraseDetails.addTranslation(pam);
			phraseCursor.moveToNext();
		}
		phraseCursor.close();
		phraseCursor = db.rawQuery(getMeaningsAuthors(meaningIdsStr.toString()), new String[]{});
		phraseCursor.moveToFirst();
		while (!phraseCursor.isAfterLast()) {
			Author author = new Author();
			author.setId(phraseCursor.getInt(1));
			author.setName(phraseCursor.getString(2));
			author.setUrl(phraseCursor.getString(3));
			// Several author rows for one meaning leave only the last one read.
			meaningIdToauthorMap.put(phraseCursor.getInt(0), author);
			phraseCursor.moveToNext();
		}
		phraseCursor.close();
		for (PhraseAndMeanings pam: phraseDetails.getTranslations()) {
			// Translations without an author row get null.
			pam.setAuthor(meaningIdToauthorMap.get(pam.getId()));
		}
		return phraseDetails;
	}

	@Override
	public Pair<List<String>, List<String>> getPhrases(SQLiteDatabase db, String query, GetPhrasesFetchType type,
			Language fromLang, Language destLang) throws GlosbeException {
		{
			boolean fromALang = fromLang.codeCompareTo(destLang)<=0;
			// The default window is 30 before and 70 after; BEFORE gives 70 before only, and AFTER
			// gives 70 after only.
			int countBefore = 30;
			int countAfter = 70;
			switch (type) {
			case BEFORE:
				countBefore = 70;
				countAfter = 0;
				break;
			case AFTER:
				countBefore = 0;
				countAfter = 70;
				break;
			default:
				break;
			}
			String fromALangParam = fromALang? "1" : "0";
			// First tries an exact, case-sensitive match on the phrase text, limited to one row.
			Cursor cursor = db.query("phrase", new String[]{"id"}, "phrase = ? AND fromALang = ?", new String[]{query, fromALangParam}, null, null, null, "1");
			int requestedPhrasePos = -1;
	
			cursor.moveToNext();
			if (cursor.isAfterLast()) {
				cursor.close();
				// Falls back to the first phrase whose orderedPhrase is not below the lowercased
				// query; for "Hou" with no exact row, that is the first entry at or after "hou".
				cursor = db.query("phrase", new String[]{"id"}, "orderedPhrase >= ? AND fromALang = ?", new String[]{query.toLowerCase(), fromALangParam}, null, null, null, "1");
				cursor.moveToNext();
			}
			
			if (!cursor.isAfterLast()) {
				// The anchor is a row id, and -1 means no anchor was found.
				requestedPhrasePos = cursor.getInt(0);
			}
			
			cursor.close();
			
			// With no anchor, for example when the query sorts after every phrase, both lists are
			// returned empty.
			if (requestedPhrasePos < 0) {
				return new Pair<List<String>, List<String>>(new ArrayList<String>(), new ArrayList<String>());
			} else {
				List<String> phrasesBefore;
				if (countBefore > 0) {
					// Takes the countBefore highest ids below the anchor, newest first. The
					// reverse then puts them in ascending order ending just before the anchor;
					// with anchor 500 and 30 rows, the list ends at the highest id under 500.
					cursor = db.query("phrase", new String[]{"id", "phrase"}, "id < ? AND fromALang = ?", new String[]{String.valueOf(requestedPhrasePos), fromALangParam}, null, null, "id desc", String.valueOf(countBefore));
					phrasesBefore = getPhrasesFromCursor(cursor);
					Collections.reverse(phrasesBefore);
				} else {
					phrasesBefore = new ArrayList<String>();
				}
				
				List<String> phrasesAfter;
				if (countAfter > 0) {
					// This list includes the anchor row itself, up to countAfter rows.
					cursor = db.query("phrase", new String[]{"id", "phrase"}, "id >= ? AND fromALang = ?", new String[]{String.valueOf(requestedPhrasePos), fromALangParam}, null, null, null, String.valueOf(countAfter));
					phrasesAfter = getPhrasesFromCursor(cursor);
				} else {
					phrasesAfter = new ArrayList<String>();
				}
				
				return new Pair<List<String>, List<String>>(phrasesBefore, phrasesAfter);
			}
			
		}
	}

	/**
	 * Closes the cursor it is given, so callers must not reuse it.
	 */
	private List<String> getPhrasesFromCursor(Cursor phrasesCursor) {
		List<String> phrases = new ArrayList<String>();
		phrasesCursor.moveToFirst();
		while (!phrasesCursor.isAfterLast()) {
			phrases.add(phrasesCursor.getString(1));
			phrasesCursor.moveToNext();
		}
		phrasesCursor.close();
		return phrases;
	}

	private List<String> getPhrasesByQuery(SQLiteDatabase db,
			String query, String[] params) {
		List<String> phrases = new ArrayList<String>();
		Cursor phrasesCursor = db.rawQuery(query, params);
		phrasesCursor.moveToFirst();
		while (!phrasesCursor.isAfterLast()) {
			phrases.add(phrasesCursor.getString(1));
			phrasesCursor.moveToNext();
		}
		phrasesCursor.close();
		return phrases;
	}

	private String getPhraseDetailsQuery(boolean fromALang) {
		return "SELECT "+
				"p2.phrase, "+
				"m.text"+(fromALang? "A" : "B")+", "+
				"m.text"+(fromALang? "B" : "A")+", "+
				"m.votes, "+
				"m.id "+
				"FROM "+
				"phrase p1, phrase p2, meaning m, phrase_meaning pm "+
				"WHERE "+
				"p1.phrase = ? "+
				"AND p1.id = pm.phrase"+(fromALang? "A" : "B")+" "+
				"AND p2.id = pm.phrase"+(fromALang? "B" : "A")+" "+
				"AND m.id = pm.meaningId "+
				"AND p2.fromALang = "+(fromALang?"0":"1")+" "+
				"LIMIT 0, 200 ";
	}
	
	/**
	 * Joins only on the phraseA side, with no second phrase row and no fromALang filter, so textA
	 * and textB come back in stored order.
	 */
	private String getSingleLangPhraseDetailsQuery() {
		return "SELECT "+
				"'', "+ // empty placeholder for the phrase text column
				"m.textA, "+
				"m.textB, "+
				"m.votes, "+
				"m.id "+
				"FROM "+
				"phrase p1, meaning m, phrase_meaning pm "+
				"WHERE "+
				"p1.phrase = ? "+
				"AND p1.id = pm.phraseA "+
				"AND m.id = pm.meaningId "+
				"LIMIT 0, 200 ";
	}
	
	private String getMeaningsAuthors(String meaningIdsList) {
		// Columns read later are 0 for the meaning id and 1 to 3 for the author id, name and url.
		return "SELECT ma.meaningId, a.id, a.name, a.url, a.about FROM author a, meaning_author ma WHERE ma.meaningId IN (" + meaningIdsList + ") AND ma.authorId = a.id";
	}
	
	private String getPhrasesEqualGreaterThanQuery(int maxEntries) {
		return "SELECT id, phrase FROM phrase WHERE orderedPhrase >= ? AND fromALang = ? LIMIT 0, "+maxEntries;
	}

	private String getPhrasesLesserThanQuery(int maxEntries) {
		// Finds the first orderedPhrase not below the parameter, then returns up to maxEntries
		// lower ids, highest first.
		return "SELECT id, phrase FROM phrase WHERE id < ( SELECT id FROM phrase WHERE orderedPhrase >= ? AND fromALang = ? LIMIT 0,1 ) AND fromALang = ? ORDER BY id desc LIMIT 0, "+maxEntries;
	}

	@Override
	public boolean supports(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("PRAGMA table_info( phrase )", new String[]{});
		cursor.moveToFirst();
		boolean reqFieldExists = false;
		while (!cursor.isAfterLast()) {
			// The or-assignment keeps the flag true once orderedPhrase is seen, while the loop
			// still visits every column.
			reqFieldExists |= cursor.getString(1).equals("orderedPhrase");
			cursor.moveToNext();
		}
		cursor.close();
		return reqFieldExists;
	}
}
