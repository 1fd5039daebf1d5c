/*
 * Robolectric tests that drive MainGlosbeDictionaryActivity against a DictionaryServer that is
 * started once for the class and stopped after its last test. Each test first calls start, which
 * builds the screen and stores the controller and activity in fields; close then tears that screen
 * down after the test. Lookups go through AppDriver, and the tests read back the phrase list, the
 * details list, the pager's page and the server's request log. Because the server and the app's
 * singletons outlive a single test, tests that count requests take a count first and compare only
 * what was asked after it.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltalin.mobile.glosbedictionary.aruk.adapters.ExamplesListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.adapters.PhraseDetailsContentListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.adapters.PhraseTranslationsListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.cache.DictionaryCacheService;
import com.teltalin.mobile.glosbedictionary.aruk.events.DownloadWebResourceEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.WebResourceDownloadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.PhraseImageFragment;
import com.teltalin.mobile.glosbedictionary.aruk.model.Author;
import com.teltalin.mobile.glosbedictionary.aruk.model.EntityWithLanguageAuthorAndText;
import com.teltalin.mobile.glosbedictionary.aruk.model.ImagePreset;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** Lookups on the main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLookupTest {
	/**
	 * Layout ids of the phrase list and the details list, passed to AppDriver.rows, waitForRow and
	 * tapRow.
	 */
	private static final int LIST = R.id.translationsList;
	private static final int DETAILS = R.id.phraseDetails_contentList;
	/**
	 * The request log of this server still holds requests from earlier tests in the class, so
	 * tests compare counts or look at the part of the log after a saved size.
	 */
	private static DictionaryServer server;
	/**
	 * Set only by start, and close dereferences it after each test, so every test must call start
	 * before it ends.
	 */
	private ActivityController<MainGlosbeDictionaryActivity> controller;
	private MainGlosbeDictionaryActivity activity;

	@BeforeClass
	public static void startServer() {
		server = DictionaryServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The app's singletons, its event bus among them, live on into the next test of the class.
	 * Once the screen is closed nothing receives on the main thread, and idling hands over what the
	 * bus had queued for it; Robolectric would drop that queue, and the bus would then stop
	 * delivering to the main thread.
	 */
	@After
	public void close() {
		// The lifecycle is run backwards in the order Android uses, so the activity is destroyed
		// before the main looper is idled.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup takes the activity through create, start, resume and visible, so its views exist once
	 * this returns. The intent is null for a plain launch, or carries shared text.
	 */
	private void start(Intent intent) {
		controller = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class, intent).setup();
		activity = controller.get();
	}

	/**
	 * The phrase is also the assertion message, so a timeout names the row that never appeared;
	 * waitForRow only succeeds once the details list shows that row.
	 */
	private void lookUp(String phrase, String shown) throws Exception {
		AppDriver.search(activity, phrase);
		assertTrue(shown, AppDriver.waitForRow(activity, DETAILS, shown));
	}

	/**
	 * Pager index: the tests expect 0 for the home page, 1 for the phrase list, 2 for the details
	 * and 3 for an image page.
	 */
	private int page() {
		return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
	}

	/**
	 * With no row checked, getCheckedItemPosition is INVALID_POSITION (-1), and
	 * AdapterView.getItemAtPosition gives null for a negative position, so an unchecked list
	 * compares as null.
	 */
	private Object checkedPhrase() {
		ListView list = (ListView) activity.findViewById(LIST);
		return list.getItemAtPosition(list.getCheckedItemPosition());
	}

	/**
	 * INVISIBLE and GONE both count as not visible, so asking for false succeeds for either state.
	 */
	private boolean waitUntilVisible(final View view, final boolean visible) throws Exception {
		return AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (view.getVisibility() == View.VISIBLE) == visible;
			}
		}, 15000);
	}

	@Test
	public void typingListsThePhrasesAroundTheTextAndAsksForMoreAtBothEnds() throws Exception {
		// The phrase list asks for more pages on its own once it is shown, so this test watches
		// requests rather than the details.
		start(null);
		// without the cache every page asked for reaches the server
		InfrastructureUtil.setCacheEnabled(false);
		// The size is taken before typing, so only requests caused by the typed text are searched.
		final int sent = server.getRequests().size();
		((EditText) activity.findViewById(R.id.searchBox_textEdit)).setText("كتاب");
		// the whole list is within two screens of both ends, so once shown it asks for more after
		// the last and before the first phrase
		String more = "/mapi/phrases?query=%s&from=ar&dest=uk&type=%s&";
		// The server logs query strings percent-encoded, so the Arabic phrases are encoded as
		// UTF-8 to match. AFTER is asked with the last phrase of the list and BEFORE with the
		// first, which are the two ends of the expected list below.
		final String after = String.format(more, URLEncoder.encode("مكتبة", "UTF-8"), "AFTER");
		final String before = String.format(more, URLEncoder.encode("بيت", "UTF-8"), "BEFORE");
		assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The log is copied first so that the size and the subList are read from one
				// snapshot while the server keeps adding to it.
				List<String> requests = new ArrayList<String>(server.getRequests());
				// toString joins all later requests into one string, so contains matches a request
				// wherever it falls in that range.
				String asked = requests.subList(sent, requests.size()).toString();
				return asked.contains(after) && asked.contains(before);
			}
		}, 15000));

		// Typing alone moves the pager to the phrase list, not to the details.
		assertEquals(1, page());
		assertEquals(Arrays.asList("بيت", "شمس", "قمر", "كاتب", "كتاب", "ماء", "مرحبا", "مكتبة"), AppDriver.rows(activity, LIST));
		assertEquals("كتاب", checkedPhrase());
	}

	@Test
	public void searchKeyListRowAndSearchButtonShowTheDetails() throws Exception {
		start(null);
		// Declension is the last section of the details, so waiting for it means the whole list
		// has been filled.
		lookUp("كتاب", "Declension");

		// Searching moves the pager on to the details page.
		assertEquals(2, page());
		// the two translations "книга" make one row with the meanings of both, before "книжка"
		assertEquals(Arrays.asList(
				"كتاب Gender: (masculine); Part of speech: (noun); Pronunciation: (IPA [kiˈtaːb])",
				"книга Gender: (feminine); Part of speech: (noun) {ar} مجموعة أوراق مطبوعة ومجلدة {uk} друковане видання у вигляді зшитих аркушів {ar} جزء من عمل كبير {uk} частина великого твору Samira",
				"книжка Gender: (feminine); Part of speech: (noun) {ar} كتاب صغير {uk} невелика книга Olena",
				"Images", "книга Samira", "книга Yusuf",
				"Examples", "قرأت الكتاب كله Я прочитав усю книгу Samira", "هذا الكتاب جديد Ця книга нова Olena",
				"Similar", "مكتبة бібліотека", "كاتب письменник",
				"Declension", "pl. كُتُب"), AppDriver.rows(activity, DETAILS));

		// Tapping a row of the phrase list replaces the details: the first details row becomes
		// that phrase's own header.
		assertTrue(AppDriver.tapRow((ListView) activity.findViewById(LIST), "كاتب"));
		assertTrue(AppDriver.waitForRow(activity, DETAILS, "той, хто пише книги"));
		assertTrue(AppDriver.rows(activity, DETAILS).get(0).startsWith("كاتب "));

		((EditText) activity.findViewById(R.id.searchBox_textEdit)).setText("xyz");
		activity.findViewById(R.id.searchBox_searchButton).performClick();
		// An unknown phrase gives exactly two rows, the typed text and "Not found", with no empty
		// sections.
		assertTrue(AppDriver.waitForRow(activity, DETAILS, "Not found"));
		assertEquals(Arrays.asList("xyz", "Not found"), AppDriver.rows(activity, DETAILS));
	}

	@Test
	public void detailsShowAtMostTenSimilarPhrases() throws Exception {
		start(null);
		// The cache must be on, because the answer is only ever placed in the response cache and
		// never served by the server.
		InfrastructureUtil.setCacheEnabled(true);
		// Builds twelve entries of the form "s1":"t1" through "s12":"t12", joined by commas, for
		// the similar-phrases object of the answer.
		StringBuilder similar = new StringBuilder();
		for (int i = 1; i <= 12; i++)
			similar.append(i > 1 ? "," : "").append("\"s").append(i).append("\":\"t").append(i).append("\"");
		// the answer is taken as already received, from the response cache
		DictionaryCacheService.putResponseIntoCache(System.getProperty("dictionary.api.url")
				+ "translate?phrase=zz&from=ar&dest=uk&tm=true&format=json&images=true&audio=true",
				"{\"from\":\"ar\",\"dest\":\"uk\",\"phrase\":\"zz\",\"simmilar\":{" + similar + "}}");
		// The cache key above must match the URL the app builds for zz, or the app would query the
		// server instead.
		lookUp("zz", "Similar");

		List<String> rows = AppDriver.rows(activity, DETAILS);
		// Row 3 is the first similar phrase, so three rows come before the section. That leaves 3
		// + 10 = 13 rows ending at s10, which means s11 and s12 are not shown.
		assertEquals(Arrays.asList("s1 t1", "s10 t10"), Arrays.asList(rows.get(3), rows.get(rows.size() - 1)));
		assertEquals(13, rows.size());
	}

	@Test
	public void audioButtonPlaysTheRecording() throws Exception {
		String url = System.getProperty("dictionary.offdict.url") + "/audio/sontse.mp3";
		// MediaInfo(400, 0) gives the recording a duration of 400 ms and no preparation delay, so
		// ShadowMediaPlayer can play the URL without real data.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(400, 0));
		// The listener is registered before start so that it sees every player the screen creates;
		// players.get(0) is the first one.
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		start(null);
		lookUp("شمس", "сонце");

		// Child 0 of the details list is the phrase header, so child 1 is the first translation
		// row.
		View translationRow = ((ListView) activity.findViewById(DETAILS)).getChildAt(1);
		View button = ((ViewGroup) translationRow.findViewById(R.id.phraseTranslationsList_audioContainer)).getChildAt(0);
		button.performClick();
		// The button stays disabled from the click until playback ends.
		assertFalse(button.isEnabled());
		// Idling runs the queued prepare and start, so the player is STARTED only after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Advancing 500 ms passes the 400 ms duration, so completion fires: the button is enabled
		// again and the player has reached END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(button.isEnabled());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void tappingAnImageInTheDetailsOpensItOnTheImagesPage() throws Exception {
		start(null);
		lookUp("بيت", "Images");

		// The title strip is shown because this phrase has images, and it names exactly the two
		// pages Details and Images.
		View strip = activity.findViewById(R.id.pager_title_strip);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(Arrays.asList("Details", "Images"), AppDriver.visibleTexts(strip));
		assertTrue(AppDriver.tapRow((ListView) activity.findViewById(DETAILS), "дім, будинок"));
		ImageView image = (ImageView) activity.findViewById(R.id.phrase_image_image);
		assertTrue(waitUntilVisible(image, true));
		// Tapping an image row moves the pager on to the image page, index 3.
		assertEquals(3, page());
		assertNotNull(image.getDrawable());
		// The page loads the image from the large path, not the thumbnail shown in the list.
		assertTrue(server.getRequests().contains("/img/large/house.svg.png"));
		// The image's grandparent is the whole page, whose visible texts are the caption and then
		// the authors joined by ", ".
		View imagePage = (View) image.getParent().getParent();
		assertEquals(Arrays.asList("дім, будинок", "Olena, Samira"), AppDriver.visibleTexts(imagePage));

		// an image page is made, and a lookup that failed ends before the page is laid out
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PhraseImageFragment(0)).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		EventBusService.postSticky(new PhraseDetailsFetchedEvent(null, null));
		// There is no assertion after this: the test passes as long as delivering the sticky event
		// to the fragment throws nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each meaning is tagged "uk" and added in the order given, so a row shows its meanings in
	 * argument order.
	 */
	private static PhraseAndMeanings translation(String text, Author author, String... meanings) {
		PhraseAndMeanings translation = new PhraseAndMeanings();
		translation.setText(text);
		translation.setAuthor(author);
		for (String m : meanings) {
			Meaning meaning = new Meaning();
			meaning.setLang("uk");
			meaning.setText(m);
			translation.addMeaning(meaning);
		}
		return translation;
	}

	/** The texts of the row for the last position, its view bound to each position in turn. */
	private List<String> recycled(ListAdapter adapter, int... positions) {
		// The first call gets null and inflates a fresh view; each later call gets the previous
		// view back as convertView, as a ListView does when it recycles rows.
		View row = null;
		for (int position : positions)
			row = adapter.getView(position, row, (ViewGroup) activity.findViewById(DETAILS));
		return AppDriver.visibleTexts(row);
	}

	@Test
	public void recycledRowsShowOnlyTheirOwnItem() throws Exception {
		start(null);
		lookUp("كتاب", "Declension");
		// an image row's view is reused for an example, which is then tapped
		ListView details = (ListView) activity.findViewById(DETAILS);
		// Both loops assume the كتاب details hold at least one PhraseImage and one example Pair;
		// otherwise the index runs past the list.
		int image = 0, example = 0;
		while (!(details.getItemAtPosition(image) instanceof PhraseImage))
			image++;
		while (!(details.getItemAtPosition(example) instanceof Pair))
			example++;
		// The example's view is built from the image row's view, and that view is then clicked at
		// the example's position.
		details.performItemClick(details.getAdapter().getView(example, details.getAdapter().getView(image, null, details), details), example, 0);
		AppDriver.settle(100);
		// The page stays at 2, so the click was handled as an example tap and not as the image tap
		// that opens page 3.
		assertEquals(2, page());

		Author olena = new Author();
		olena.setName("Olena");
		olena.setUrl("u");
		BaseAdapter[] adapters = { new PhraseDetailsContentListAdapter(activity), new ExamplesListAdapter(activity) };
		// The pair at position 0 has an author and the one at position 1 has none, so a view
		// reused from 0 for 1 must lose the author line and show only "a" and "b".
		for (Author author : new Author[] { olena, null }) {
			Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> pair = Pair.create(
					(EntityWithLanguageAuthorAndText) translation("a", author), (EntityWithLanguageAuthorAndText) translation("b", null));
			((PhraseDetailsContentListAdapter) adapters[0]).add(pair);
			((ExamplesListAdapter) adapters[1]).add(pair);
		}
		for (BaseAdapter adapter : adapters)
			assertEquals(Arrays.asList("a", "b"), recycled(adapter, 0, 1));

		PhraseTranslationsListAdapter translations = new PhraseTranslationsListAdapter(activity);
		translations.add(translation(" ", null));
		translations.add(translation("книга", olena, "m1"));
		translations.add(translation("книжка", olena, "m2"));
		// Position 0 holds a blank text; its view reused for книга must show just книга's text,
		// meaning and author line.
		assertEquals(Arrays.asList("книга", "{uk} m1", "Olena u"), recycled(translations, 0, 1));
		// A view reused from книга for книжка must keep none of m1.
		assertEquals(Arrays.asList("книжка", "{uk} m2", "Olena u"), recycled(translations, 1, 2));

		// an image row's view is reused for another image before the first one arrives
		PhraseDetailsContentListAdapter images = new PhraseDetailsContentListAdapter(activity);
		for (String name : new String[] { "a.png", "b.png" }) {
			PhraseImage img = new PhraseImage(name, "http://127.0.0.1:1", Arrays.asList(new ImagePreset(100, 100, "s")), 0);
			img.addAuthor(olena);
			images.add(img);
		}
		// The view made for a.png is reused for b.png, so shown belongs to b.png; the events show
		// the image URL as the base, "/s/" (the preset name) and the file name.
		ImageView shown = (ImageView) images.getView(1, images.getView(0, null, details), details).findViewById(R.id.phraseTranslationsList_image);
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		images.onEventMainThread(new WebResourceDownloadedEvent("http://127.0.0.1:1/s/b.png", b));
		// a.png's bitmap arrives after the row has moved on to b.png; the assertion checks that
		// the late bitmap does not replace b's.
		images.onEventMainThread(new WebResourceDownloadedEvent("http://127.0.0.1:1/s/a.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertSame(b, ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	@Test
	public void anImageThatFailedOrIsNoImageIsFetchedAgainWhenAskedAgain() throws Exception {
		start(null);
		// as on a phone, data that is no image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// One path gives a failing image and the other data that is not an image; both are
		// requested twice.
		for (final String path : new String[] { "/img/large/none.png", "/audio/sontse.mp3" }) {
			final int asked = Collections.frequency(new ArrayList<String>(server.getRequests()), path);
			// times is asked + 1 and then asked + 2, so each post must reach the server again; a
			// result kept from the first attempt would stop the count at asked + 1.
			for (int i = 1; i <= 2; i++) {
				final int times = asked + i;
				EventBusService.post(new DownloadWebResourceEvent(System.getProperty("dictionary.offdict.url") + path));
				assertTrue(path, AppDriver.waitFor(() -> Collections.frequency(new ArrayList<String>(server.getRequests()), path) == times, 5000));
			}
		}
	}

	@Test
	public void sharedTextIsLookedUpAsIfTyped() throws Exception {
		// A share intent with type text/plain and EXTRA_TEXT is looked up at launch, the same way
		// typed text is.
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "قمر"));
		assertTrue(AppDriver.waitForRow(activity, DETAILS, "місяць"));
		assertEquals(2, page());
		assertEquals("قمر", checkedPhrase());
		// back on the home page from the settings, the shared text is not looked up again
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		// After the user has moved to page 0, a pause and resume leaves the pager where it is and
		// does not search the shared text again.
		controller.pause().resume();
		assertEquals(0, page());

		// ACTION_SEND_MULTIPLE delivered through newIntent is looked up as well, replacing the
		// checked phrase.
		controller.pause().newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "ماء")).resume();
		assertTrue(AppDriver.waitForRow(activity, DETAILS, "вода"));
		assertEquals("ماء", checkedPhrase());
	}

	@Test
	public void adHidesWhileTheKeyboardIsUpAndAnalyticsReachTheTracker() throws Exception {
		start(null);
		View ad = activity.findViewById(R.id.adView);
		View layout = activity.findViewById(R.id.main_activity_layout);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// the keyboard covers the lower part of the window, and the content shrinks
		layout.getLayoutParams().height = layout.getHeight() - 300;
		layout.requestLayout();
		assertTrue(waitUntilVisible(ad, false));
		layout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		layout.requestLayout();
		assertTrue(waitUntilVisible(ad, true));

		lookUp("مكتبة", "бібліотека");
		// The tracker writes to the log under the tag "Tracker". A lookup is logged as a view of
		// /REMOTE/ followed by the pair and the phrase.
		assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("msg='view /REMOTE/ar/uk/مكتبة'"));
	}
}
