package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.cache.DictionaryCacheService;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DictionaryServer;

/** The service's grouping and ordering of the translations of an answer. */
@RunWith(RobolectricTestRunner.class)
public class TranslationGroupingTest {
	private static DictionaryServer server;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A translation of the answer: its text (null for none) and its meanings. */
	private static String tuc(String text, String... meanings) {
		StringBuilder sb = new StringBuilder("{");
		if (text != null)
			sb.append("\"phrase\":{\"text\":\"").append(text).append("\",\"language\":\"uk\"},");
		sb.append("\"meanings\":[");
		for (int i = 0; i < meanings.length; i++)
			sb.append(i > 0 ? "," : "").append("{\"language\":\"uk\",\"text\":\"").append(meanings[i]).append("\"}");
		return sb.append("]}").toString();
	}

	/** Looks the phrase up with the server's answer given by its translations. */
	private static String translations(String phrase, String... tucs) {
		// the answer is taken as already received, from the response cache
		DictionaryCacheService.putResponseIntoCache(System.getProperty("dictionary.api.url") + "translate?phrase=" + phrase
				+ "&from=ar&dest=uk&tm=true&format=json&images=true&audio=true",
				"{\"from\":\"ar\",\"dest\":\"uk\",\"phrase\":\"" + phrase + "\",\"tuc\":[" + String.join(",", tucs) + "]}");
		StringBuilder sb = new StringBuilder();
		for (PhraseAndMeanings translation : GlosbeService.getInstance().getPhraseDetailsSync(phrase).getTranslations()) {
			sb.append(translation.getText()).append(":");
			for (Meaning meaning : translation.getMeanings())
				sb.append(" ").append(meaning.getText());
			sb.append("; ");
		}
		return sb.toString();
	}

	@Test
	public void translationsAreGroupedByTextAndOrderedWithTheCatchAllLast() {
		InfrastructureUtil.init(Robolectric.buildActivity(Activity.class).setup().get());

		// one translation a text; more meanings first, then by text; the meanings of no
		// translation last, however many
		assertEquals("b: m1 m5; a: m3; d: m6; c:; null: m0 m0 m0 m4; ", translations("x",
				tuc(null, "m0", "m0", "m0"), tuc("b", "m1"), tuc("c"), tuc("a", "m3"), tuc(null, "m4"), tuc("b", "m5"), tuc("d", "m6")));
		// the text "null" is the catch-all too
		assertEquals("e: e1; null: n1 n2; ", translations("y", tuc("null", "n1"), tuc("e", "e1"), tuc("null", "n2")));
	}
}
