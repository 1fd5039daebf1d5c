/*
 * Stand-in for the offline dictionary files of the offline-dictionary server, which can't be
 * reached here: builds the SQLite file of one pair from dictionary-data.txt, in the schema the
 * app's version 2 reader queries, with the MD5 and the checksum that getDictInfo tells. The real
 * files are encrypted with the password the checksum carries; the app's SQLCipher stand-in does
 * not decrypt, so this file is plain.
 */
package standin;

import com.soltaria.encoding.Encoder;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.sqlite.JDBC;

public class DictionaryFile {
	final DictionaryData.Pair pair;
	final long version;
	final byte[] bytes;
	final String hash;
	final String checksum;
	final int wordCount;

	DictionaryFile(DictionaryData data, DictionaryData.Pair pair, long version, String password, Encoder encoder) throws Exception {
		this.pair = pair;
		this.version = version;
		List<String> phrasesA = DictionaryData.sidePhrases(pair, true);
		List<String> phrasesB = DictionaryData.sidePhrases(pair, false);
		wordCount = phrasesA.size() + phrasesB.size();

		File file = File.createTempFile("dictionary-" + pair.a + "-" + pair.b + "-" + version, ".db");
		file.delete();
		Connection connection = new JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
		try {
			Statement statement = connection.createStatement();
			statement.executeUpdate("CREATE TABLE phrase (id INTEGER PRIMARY KEY, phrase TEXT, fromALang INTEGER, orderedPhrase TEXT)");
			statement.executeUpdate("CREATE TABLE meaning (id INTEGER PRIMARY KEY, textA TEXT, textB TEXT, votes INTEGER)");
			statement.executeUpdate("CREATE TABLE phrase_meaning (phraseA INTEGER, phraseB INTEGER, meaningId INTEGER)");
			statement.executeUpdate("CREATE TABLE author (id INTEGER PRIMARY KEY, name TEXT, url TEXT, about TEXT)");
			statement.executeUpdate("CREATE TABLE meaning_author (meaningId INTEGER, authorId INTEGER)");
			statement.close();
			connection.setAutoCommit(false);

			// ids follow the phrase order within each side, side A first
			PreparedStatement insert = connection.prepareStatement("INSERT INTO phrase (id, phrase, fromALang, orderedPhrase) VALUES (?, ?, ?, ?)");
			for (int i = 0; i < phrasesA.size() + phrasesB.size(); i++) {
				boolean sideA = i < phrasesA.size();
				String phrase = sideA ? phrasesA.get(i) : phrasesB.get(i - phrasesA.size());
				insert.setInt(1, i + 1);
				insert.setString(2, phrase);
				insert.setInt(3, sideA ? 1 : 0);
				insert.setString(4, phrase.toLowerCase());
				insert.executeUpdate();
			}
			insert.close();

			// one meaning for each translation that has a phrase
			PreparedStatement insertMeaning = connection.prepareStatement("INSERT INTO meaning (id, textA, textB, votes) VALUES (?, ?, ?, ?)");
			PreparedStatement insertLink = connection.prepareStatement("INSERT INTO phrase_meaning (phraseA, phraseB, meaningId) VALUES (?, ?, ?)");
			PreparedStatement insertMeaningAuthor = connection.prepareStatement("INSERT INTO meaning_author (meaningId, authorId) VALUES (?, ?)");
			Set<Integer> authorIds = new LinkedHashSet<Integer>();
			int meaningId = 0;
			for (DictionaryData.Entry entry : pair.entries) {
				for (DictionaryData.Translation translation : entry.translations) {
					if (translation.text == null) {
						continue;
					}
					meaningId++;
					insertMeaning.setInt(1, meaningId);
					insertMeaning.setString(2, translation.meaningA);
					insertMeaning.setString(3, translation.meaningB);
					insertMeaning.setInt(4, translation.votes);
					insertMeaning.executeUpdate();
					insertLink.setInt(1, phrasesA.indexOf(entry.phrase) + 1);
					insertLink.setInt(2, phrasesA.size() + phrasesB.indexOf(translation.text) + 1);
					insertLink.setInt(3, meaningId);
					insertLink.executeUpdate();
					insertMeaningAuthor.setInt(1, meaningId);
					insertMeaningAuthor.setInt(2, translation.author);
					insertMeaningAuthor.executeUpdate();
					authorIds.add(translation.author);
				}
			}
			insertMeaning.close();
			insertLink.close();
			insertMeaningAuthor.close();

			PreparedStatement insertAuthor = connection.prepareStatement("INSERT INTO author (id, name, url, about) VALUES (?, ?, ?, ?)");
			for (int id : authorIds) {
				DictionaryData.Author author = data.authors.get(id);
				insertAuthor.setInt(1, author.id);
				insertAuthor.setString(2, author.name);
				insertAuthor.setString(3, author.url);
				insertAuthor.setString(4, author.about);
				insertAuthor.executeUpdate();
			}
			insertAuthor.close();
			connection.commit();
		} finally {
			connection.close();
		}
		bytes = Files.readAllBytes(file.toPath());
		file.delete();

		hash = md5Hex(bytes);
		// what the app turns back into the database password: Base64 of the encoded password
		checksum = Base64.getEncoder().encodeToString(encoder.encode(password).getBytes("UTF-8"));
	}

	static String md5Hex(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
