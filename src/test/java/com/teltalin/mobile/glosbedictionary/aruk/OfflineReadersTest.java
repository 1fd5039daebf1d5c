/*
 * Checks the offline readers against generated dictionary files. The version-2 reader is called
 * directly on a 150-phrase Arabic file: window formats the two lists it returns, and the
 * assertions pin the before and after sizes for each fetch type. A second test stores the reversed
 * pair in the preferences before the main activity starts. A lookup from Ukrainian must then be
 * answered from the same ar-uk file.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.GetPhrasesFetchType;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.accessproviders.Version2DbAccessProvider;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import standin.DictionaryServer;

/** The rules of the offline readers: the phrase window of the current schema, the order of the pair. */
@RunWith(RobolectricTestRunner.class)
public class OfflineReadersTest {
	/**
	 * Started once for the class, for the activity in the reversed-pair test.
	 */
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The result has the form "count first..last | count first..last" for the phrases before and
	 * from the query; an empty side gives an empty string, so no match at all reads " | ".
	 */
	private static String window(SQLiteDatabase db, String query, GetPhrasesFetchType type, String from, String dest) throws Exception {
		Pair<List<String>, List<String>> phrases = new Version2DbAccessProvider().getPhrases(db, query, type,
				new Language("{code:'" + from + "',iso:'',names:{}}"), new Language("{code:'" + dest + "',iso:'',names:{}}"));
		List<String> before = phrases.first;
		List<String> after = phrases.second;
		return (before.isEmpty() ? "" : before.size() + " " + before.get(0) + ".." + before.get(before.size() - 1)) + " | "
				+ (after.isEmpty() ? "" : after.size() + " " + after.get(0) + ".." + after.get(after.size() - 1));
	}

	@Test
	public void versionTwoWindowIsThirtyBeforeAndSeventyFromThePhrase() throws Exception {
		List<String> arabic = new ArrayList<String>();
		// 150 Arabic-side phrases, A100 to A249, whose text order matches their numeric order.
		for (int i = 100; i < 250; i++)
			arabic.add("A" + i);
		File file = OldDictionaryFileTest.writeDictionary(true, arabic, Arrays.asList("B100", "B101", "B102", "B103"));
		// Opened with the sqlcipher SQLiteDatabase that the version-2 reader takes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), "", null, 268435473);

		// On an exact match: 30 phrases before it (A120..A149) and 70 starting with it
		// (A150..A219).
		assertEquals("30 A120..A149 | 70 A150..A219", window(db, "A150", GetPhrasesFetchType.DEFAULT, "ar", "uk"));
		// no exact match: the first phrase at or after it, in any case
		assertEquals("30 A121..A150 | 70 A151..A220", window(db, "a1505", GetPhrasesFetchType.DEFAULT, "ar", "uk"));
		// BEFORE returns 50 phrases ending just before the query, and nothing after.
		assertEquals("50 A100..A149 | ", window(db, "A150", GetPhrasesFetchType.BEFORE, "ar", "uk"));
		// AFTER returns 50 phrases starting at the query, and nothing before.
		assertEquals(" | 50 A200..A249", window(db, "A200", GetPhrasesFetchType.AFTER, "ar", "uk"));
		// "A3" sorts after every phrase from A100 to A249, so there is nothing at or after it, and
		// the before side is empty too.
		assertEquals(" | ", window(db, "A3", GetPhrasesFetchType.DEFAULT, "ar", "uk"));
		// from the language of the larger code, the phrases of the other side
		assertEquals("2 B100..B101 | 2 B102..B103", window(db, "B102", GetPhrasesFetchType.DEFAULT, "uk", "ar"));
		db.close();
	}

	@Test
	public void reversedPairIsLookedUpInTheSameFile() throws Exception {
		OldDictionaryFileTest.writeDictionary(true, Arrays.asList("بيت", "كتاب"), Arrays.asList("будинок", "книга"));
		// The pair is stored reversed before the activity is built, so the app starts with
		// Ukrainian as the source language.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language_from", "uk").putString("language_dest", "ar").commit();
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// With the network off, the answer can only come from the file.
		DownloadServiceTest.network(false, true);
		OfflineLookupTest.lookUp(main, "книга");
		ManageDictionariesTest.assertScreenShows(main, "[TranslationsListFragment]\n  будинок\n  книга\n[PhraseDetailsFragment]\n  книга\n  كتاب\n  Samira\n");
		ManageDictionariesTest.assertScreenShows(main, "Title: Ukrainian-Arabic\nSubtitle: Dictionary ar-uk (local)\n");
	}
}
