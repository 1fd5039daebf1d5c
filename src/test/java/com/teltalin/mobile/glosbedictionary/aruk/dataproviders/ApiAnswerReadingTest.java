package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.cache.DictionaryCacheService;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.DictionaryServer;

/** How the API data provider reads a phrase's details from the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class ApiAnswerReadingTest {
	/**
	 * Shared by the whole class: set in startServer before any test and stopped in stopServer
	 * after the last one.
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

	@Test
	public void answerIsReadWithAuthorUrlsAudioUrlsAndImagePresets() throws Exception {
		// Runs before the provider call, which reads its languages from InfrastructureUtil; the
		// cache key below holds from=ar and dest=uk, which those languages must match for the
		// cached answer to be read.
		InfrastructureUtil.init(Robolectric.buildActivity(Activity.class).setup().get());
		// Written with single quotes and turned into JSON double quotes by replace. The three
		// authors have the URL texts "null", a blank and a real address. Author id 9 appears in
		// the answer but has no entry under authors.
		String answer = ("{'from':'ar','dest':'uk','phrase':'x',"
				+ "'authors':{'1':{'id':1,'N':'A','U':'null'},'2':{'id':2,'N':'B','U':' '},'3':{'id':3,'N':'C','U':'https://c.example'}},"
				+ "'fromPhraseFields':{'audio':[{'T':'//a.example/x.mp3'},{'T':'http://a.example/y.mp3'}]},"
				+ "'tuc':[{'phrase':{'text':'t','language':'uk'},'toPhraseFields':{'audio':[{'T':'//a.example/t.mp3'}]},'authors':[3,1],"
				+ "'meanings':[{'language':'uk','text':'a &amp; b'}]},{'authors':[9]}],"
				+ "'examples':[{'first':'f','second':'s','author':1},{'first':'g','second':'h','author':2}],"
				+ "'images':{'url':'https://i.example','presets':{'s':{'w':100,'h':100},'m':{'w':300,'h':225},'w':{'w':300,'h':100},'l':{'w':640,'h':480}},"
				+ "'files':{'p.svg':[{'authorId':3,'targetPhrase':'t'},{'authorId':9,'targetPhrase':'null'}]}}}").replace('\'', '"');
		// the answer is taken as already received, from the response cache
		DictionaryCacheService.putResponseIntoCache(System.getProperty("dictionary.api.url")
				+ "translate?phrase=x&from=ar&dest=uk&tm=true&format=json&images=true&audio=true", answer);
		PhraseDetails details = new GlosbeApiDataProvider().getPhraseDetails("x", InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage());

		// The protocol-relative "//a.example/x.mp3" comes back with "https:" in front, while the
		// "http:" URL is kept as it is.
		assertEquals(Arrays.asList("https://a.example/x.mp3", "http://a.example/y.mp3"), details.getFields().getAudio());
		PhraseAndMeanings translation = details.getTranslations().get(0);
		assertEquals(Arrays.asList("https://a.example/t.mp3"), translation.getPhraseFields().getAudio());
		// The translation lists authors [3,1], and the URL read is author 3's, the first id in the
		// list.
		assertEquals("https://c.example", translation.getAuthor().getUrl());
		// The "&amp;" in the meaning's text comes back as a plain "&".
		assertEquals("a & b", translation.getMeanings().get(0).getText());
		// The second tuc item has no phrase, so its text is null; its only author id, 9, is absent
		// from authors, so its author is null too.
		assertNull(details.getTranslations().get(1).getText());
		assertNull(details.getTranslations().get(1).getAuthor());
		// the text "null" and a blank URL are no URL
		assertEquals("", details.getTmemPairs().get(0).first.getAuthor().getUrl());
		assertEquals("", details.getTmemPairs().get(1).second.getAuthor().getUrl());

		PhraseImage image = details.getImages().get(0);
		// Unlike an author URL, a target phrase of "null" is kept as the text "null".
		assertEquals(Arrays.asList("t", "null"), image.getTargetPhrases());
		assertEquals("C", image.getAuthors().get(0).getName());
		// authorId 9 has no author entry, so that place in the list is null.
		assertNull(image.getAuthors().get(1));
		// the narrowest preset at least as wide as the place, the taller one of equal widths; the
		// widest when none is wide enough
		assertEquals("https://i.example/s/p.svg.png", image.getImageUrl(100, 100));
		assertEquals("https://i.example/m/p.svg.png", image.getImageUrl(101, 100));
		assertEquals("https://i.example/l/p.svg.png", image.getImageUrl(301, 100));
		assertEquals("https://i.example/l/p.svg.png", image.getImageUrl(641, 100));
	}
}
