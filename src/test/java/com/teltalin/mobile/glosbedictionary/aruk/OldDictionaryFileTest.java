/*
 * Builds ar-uk dictionary files in the app's files directory with a plain SQLite database and
 * names them the way the app expects, in the current schema or the old one. The old-schema tests
 * start the main activity with such a file and expect the new-version toast. An offline lookup
 * must then be served from the file with no server requests. The version-1 reader, called
 * directly, must start the list at a capitalized phrase when the query is typed in lowercase.
 * writeDictionary and dictionaryFile are also used by the offline reader test.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.GetPhrasesFetchType;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.accessproviders.Version1DbAccessProvider;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.DictionaryServer;

/** A dictionary file in the old schema is still read, and the app says a new version exists. */
@RunWith(RobolectricTestRunner.class)
public class OldDictionaryFileTest {
	/**
	 * Started once for the class; its request log shows that lookups stay local.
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

	/** Where the app keeps the ar-uk dictionary of the version and size, its checksum carrying a password. */
	static File dictionaryFile(long version, long size) throws Exception {
		// The checksum is the Base64 of the app encoder's output, without line breaks.
		String checksum = Base64.encodeToString(InfrastructureUtil.getEncoder().encode("password").getBytes(), Base64.NO_WRAP);
		// The name has the form glosbeDict_ar-uk-version-size-checksum.dat; '/' in the checksum
		// becomes '_' because it cannot appear in a file name.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "glosbeDict_ar-uk-" + version + "-" + size + "-" + checksum.replace('/', '_') + ".dat");
	}

	/**
	 * Writes the ar-uk dictionary: the Arabic phrases, then the Ukrainian ones, each translating the
	 * Arabic phrase at its place; the current schema has the orderedPhrase column, the old one not.
	 */
	static File writeDictionary(boolean orderedPhrase, List<String> arabic, List<String> ukrainian) throws Exception {
		// Built in the cache directory first, so the file size is known when the final name is
		// formed.
		File tmp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dictionary.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
		// The current schema adds the orderedPhrase column; the old schema leaves it out.
		db.execSQL("CREATE TABLE phrase (id INTEGER, phrase TEXT, fromALang INTEGER" + (orderedPhrase ? ", orderedPhrase TEXT)" : ")"));
		db.execSQL("CREATE TABLE meaning (id INTEGER, textA TEXT, textB TEXT, votes INTEGER)");
		db.execSQL("CREATE TABLE phrase_meaning (phraseA INTEGER, phraseB INTEGER, meaningId INTEGER)");
		db.execSQL("CREATE TABLE author (id INTEGER, name TEXT, url TEXT, about TEXT)");
		db.execSQL("CREATE TABLE meaning_author (meaningId INTEGER, authorId INTEGER)");
		db.execSQL("INSERT INTO author VALUES (1, 'Samira', '', '')");
		int id = 0;
		// Arabic phrases get ids 1 to n, with fromALang 1.
		for (String phrase : arabic)
			insertPhrase(db, ++id, phrase, 1, orderedPhrase);
		// Ukrainian phrase i gets id n + i + 1 and is linked to Arabic id i + 1; for example, with
		// four Arabic phrases, Ukrainian ids 5 to 8 pair with Arabic 1 to 4.
		for (int i = 0; i < ukrainian.size(); i++) {
			insertPhrase(db, ++id, ukrainian.get(i), 0, orderedPhrase);
			// Each meaning takes the id of its Ukrainian phrase and has no texts and one vote.
			db.execSQL("INSERT INTO meaning VALUES (?, NULL, NULL, 1)", new Object[] { id });
			db.execSQL("INSERT INTO phrase_meaning VALUES (?, ?, ?)", new Object[] { i + 1, id, id });
			// Every meaning is credited to author 1, whose name the details screen shows under the
			// translation.
			db.execSQL("INSERT INTO meaning_author VALUES (?, 1)", new Object[] { id });
		}
		db.close();
		// The size is read after close, so it covers the whole written database.
		File file = dictionaryFile(1356998400000L, tmp.length());
		// The rename must succeed, or callers would get a name that points to no file.
		assertTrue(tmp.renameTo(file));
		return file;
	}

	private static void insertPhrase(SQLiteDatabase db, int id, String phrase, int fromALang, boolean orderedPhrase) {
		if (orderedPhrase)
			db.execSQL("INSERT INTO phrase VALUES (?, ?, ?, ?)", new Object[] { id, phrase, fromALang, phrase.toLowerCase() });
		else
			db.execSQL("INSERT INTO phrase VALUES (?, ?, ?)", new Object[] { id, phrase, fromALang });
	}

	@Test
	public void oldSchemaIsReadAndANewVersionIsAnnounced() throws Exception {
		writeDictionary(false, Arrays.asList("بيت", "شمس", "كتاب", "مكتبة"), Arrays.asList("будинок", "сонце", "книга", "бібліотека"));
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// Starting with only an old-schema file present raises this toast at once.
		assertEquals("A new version of the offline dictionary is available", ShadowToast.getTextOfLatestToast());

		// With the network off, the lookup must come from the file.
		DownloadServiceTest.network(false, true);
		int requests = server.getRequests().size();
		OfflineLookupTest.lookUp(main, "كتاب");
		ManageDictionariesTest.assertScreenShows(main, "[PhraseDetailsFragment]\n  كتاب\n  книга\n  Samira\n");
		ManageDictionariesTest.assertScreenShows(main, "[TranslationsListFragment]\n  بيت\n  شمس\n  كتاب\n  مكتبة\n[PhraseDetailsFragment]");
		ManageDictionariesTest.assertScreenShows(main, "Dictionary ar-uk (local)\n");
		// The request count is unchanged, so the lookup made no request to the server.
		assertEquals(requests, server.getRequests().size());
	}

	@Test
	public void oldSchemaListStartsAtACapitalizedPhraseTypedInLowercase() throws Exception {
		File file = writeDictionary(false, Arrays.asList("بيت", "كييف", "مدينة"), Arrays.asList("будинок", "Київ", "місто"));
		// Opened with sqlcipher, the database type the version-1 reader takes.
		net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openDatabase(file.getAbsolutePath(), "", null, 268435473);
		Pair<List<String>, List<String>> phrases = new Version1DbAccessProvider().getPhrases(db, "київ", GetPhrasesFetchType.DEFAULT,
				new Language("{code:'uk',iso:'',names:{}}"), new Language("{code:'ar',iso:'',names:{}}"));
		db.close();
		// The old schema has no lowercase column, yet the lowercase query still lands on the
		// capitalized phrase: the phrase before it on one side, the phrase and the next one on the
		// other.
		assertEquals("[будинок] [Київ, місто]", phrases.first + " " + phrases.second);
	}
}
