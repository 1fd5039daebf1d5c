/*
 * Reads translations and alphabetical phrase lists from an SQLCipher dictionary database in the
 * version 1 layout. It always reports itself as outdated and accepts any database. The source and
 * destination codes are compared to pick which side (A or B) of the meaning and phrase_meaning
 * columns holds the source language. The same comparison picks which value of phrase.fromALang
 * marks source phrases. getPhraseDetails runs a translation query and then an author query keyed
 * by the meaning ids the first one gathered; getPhrases joins two id-ordered queries into a window
 * around the query text.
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

public class Version1DbAccessProvider implements DBAccessProvider {
	@Override
	public int getVersion() {
		return 1;
	}
	@Override
	public boolean isOutdated() {
		// Always true, whatever database it is given.
		return true;
	}
	
	@Override
	public PhraseDetails getPhraseDetails(SQLiteDatabase db, String phrase,
			Language fromLang, Language destLang) throws GlosbeException {
		// True when fromLang's code compares at or before destLang's, equal codes included, so the
		// pairs (x, y) and (y, x) read opposite sides of the same columns.
		boolean fromALang = fromLang.codeCompareTo(destLang)<=0;
		PhraseDetails phraseDetails = new PhraseDetails();
		phraseDetails.setLang(fromLang.getLocalName());
		phraseDetails.setDestLang(destLang.getLocalName());
		phraseDetails.setText(phrase);
		Cursor phraseCursor = db.rawQuery(getPhraseDetailsQuery(fromALang), new String[]{phrase});
		phraseCursor.moveToFirst();
		Map<Integer, Author> meaningIdToauthorMap = new HashMap<Integer, Author>();
		StringBuilder meaningIdsStr = new StringBuilder();
		while (!phraseCursor.isAfterLast()) {
			PhraseAndMeanings pam = new PhraseAndMeanings();
			pam.setText(phraseCursor.getString(0));
			String meaningA = phraseCursor.getString(1);
			String meaningB = phraseCursor.getString(2);
			int votes = phraseCursor.getInt(3);
			// Collects the meaning ids as text for the SQL IN list; ids 7 and 12 give "7, 12".
			meaningIdsStr.append((meaningIdsStr.length() > 0? ", " : "")+phraseCursor.getInt(4));
			// The translation's id is the meaning id, which is later the key for matching its
			// author.
			pam.setId(phraseCursor.getInt(4));
			// Column 1 holds the source-side meaning text and column 2 the destination side, as
			// getPhraseDetailsQuery orders them by direction.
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
		// Needs the complete id list, so it can only run after the translation cursor has been
		// fully read.
		phraseCursor = db.rawQuery(getMeaningsAuthors(meaningIdsStr.toString()), new String[]{});
		phraseCursor.moveToFirst();
		while (!phraseCursor.isAfterLast()) {
			Author author = new Author();
			author.setId(phraseCursor.getInt(1));
			author.setName(phraseCursor.getString(2));
			author.setUrl(phraseCursor.getString(3));
			// If one meaning has several author rows, the last one read overwrites the earlier
			// ones.
			meaningIdToauthorMap.put(phraseCursor.getInt(0), author);
			phraseCursor.moveToNext();
		}
		phraseCursor.close();
		for (PhraseAndMeanings pam: phraseDetails.getTranslations()) {
			// Translations with no author row get null.
			pam.setAuthor(meaningIdToauthorMap.get(pam.getId()));
		}
		return phraseDetails;
	}

	@Override
	public Pair<List<String>, List<String>> getPhrases(SQLiteDatabase db,
			String query, GetPhrasesFetchType type, Language fromLang, Language destLang) throws GlosbeException {
		// The default window is 50 phrases before and 70 after; BEFORE gives 100 before and none
		// after, and AFTER gives the reverse.
		int countBefore = 50;
		int countAfter = 70;
		switch (type) {
		case BEFORE:
			countBefore = 100;
			countAfter = 0;
			break;
		case AFTER:
			countBefore = 0;
			countAfter = 100;
			break;
		default:
			break;
		}
		boolean fromALang = fromLang.codeCompareTo(destLang)<=0;
		// The fromALang column is matched as the text "1" or "0".
		String fromALangSqlParam = fromALang? "1" : "0";
		// Both lists match the lowercased query against the lowercased phrase column, since the ids
		// follow the phrases regardless of case. The "before" list arrives in descending id order
		// and is reversed.
		List<String> phrasesBefore = getPhrasesByQuery(db, getPhrasesLesserThanQuery(countBefore), new String[]{query.toLowerCase(),fromALangSqlParam,fromALangSqlParam});
		Collections.reverse(phrasesBefore);
		Pair<List<String>, List<String>> ret = new Pair<List<String>, List<String>>(
				phrasesBefore,
				getPhrasesByQuery(db, getPhrasesEqualGreaterThanQuery(countAfter), new String[]{query.toLowerCase(),fromALangSqlParam})
				);
		return ret;
	}

	private List<String> getPhrasesByQuery(SQLiteDatabase db,
			String query, String[] params) {
		List<String> phrases = new ArrayList<String>();
		Cursor phrasesCursor = db.rawQuery(query, params);
		phrasesCursor.moveToFirst();
		while (!phrasesCursor.isAfterLast()) {
			// Only column 1, the phrase text, is kept.
			phrases.add(phrasesCursor.getString(1));
			phrasesCursor.moveToNext();
		}
		phrasesCursor.close();
		return phrases;
	}

	/**
	 * p1 is the exact source phrase, pm links it to p2 on the other side, and p2 must belong to
	 * the opposite list. With fromALang true, the query selects textA, then textB, and joins p1.id
	 * = pm.phraseA. At most 200 rows come back.
	 */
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
	
	private String getMeaningsAuthors(String meaningIdsList) {
		// Columns read later are 0 for the meaning id and 1 to 3 for the author id, name and url.
		return "SELECT ma.meaningId, a.id, a.name, a.url, a.about FROM author a, meaning_author ma WHERE ma.meaningId IN (" + meaningIdsList + ") AND ma.authorId = a.id";
	}
	
	private String getPhrasesEqualGreaterThanQuery(int maxEntries) {
		return "SELECT id, phrase FROM phrase WHERE lower(phrase) >= ? AND fromALang = ? LIMIT 0, "+maxEntries;
	}

	private String getPhrasesLesserThanQuery(int maxEntries) {
		// The subquery finds the id of the first phrase not below the query. The outer query takes
		// up to maxEntries lower ids, highest first. If the subquery finds nothing, the comparison
		// with NULL matches no rows.
		return "SELECT id, phrase FROM phrase WHERE id < ( SELECT id FROM phrase WHERE lower(phrase) >= ? AND fromALang = ? LIMIT 0,1 ) AND fromALang = ? ORDER BY id desc LIMIT 0, "+maxEntries;
	}

	@Override
	public boolean supports(SQLiteDatabase db) {
		return true;
	}

}
