/*
 * Switches the network under a running main activity and follows the data source shown in the
 * action bar subtitle. With no network the source becomes none, and a search shows the
 * no-data-source message. Restoring the network must start DownloadService2 and bring back the
 * Internet source. After the server is stopped, a search must end in the connection-error toast.
 * connect and waitForSource share the activity field, so it must be set first.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadService2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** Connectivity changes reselect the data source and resume downloads; errors are shown. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
	/**
	 * Started once for the class; the test stops it itself to make the server unreachable.
	 */
	private static DictionaryServer server;
	/**
	 * Set at the start of the test; connect and waitForSource both read it.
	 */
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
	 * Sets the active network (null means none), broadcasts CONNECTIVITY_ACTION and idles the main
	 * looper, so the app's receivers have run before the method returns.
	 */
	private void connect(NetworkInfo network) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForSource(String source) throws Exception {
		// The subtitle has the form app_name followed by the source in parentheses, for example
		// "(Internet)" or "(none)".
		final String subtitle = activity.getString(R.string.app_name) + " (" + source + ")";
		assertTrue(subtitle, AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return subtitle.equals(activity.getSupportActionBar().getSubtitle());
			}
		}, 15000));
	}

	@Test
	public void connectivityChangesReselectTheSourceAndResumeDownloadsAndErrorsAreShown() throws Exception {
		activity = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// The original network is kept so that connect(network) can later restore it.
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		connect(null);
		waitForSource("none");
		AppDriver.search(activity, "قمر");
		final String noSource = activity.getString(R.string.No_data_source_available_connect_or_download);
		assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDriver.visibleTexts(activity.getWindow().getDecorView()).contains(noSource);
			}
		}, 15000));

		ShadowApplication application = shadowOf(activity.getApplication());
		// Cleared so that the next started service is the one caused by reconnecting, not one left
		// from startup.
		application.clearStartedServices();
		connect(network);
		assertEquals(DownloadService2.class.getName(), application.getNextStartedService().getComponent().getClassName());
		waitForSource("Internet");

		// the server can no longer be reached
		server.stop();
		// A new phrase is used, so the lookup has to reach the stopped server.
		AppDriver.search(activity, "ماء");
		final String error = activity.getString(R.string.Internet_connection_error);
		assertTrue(AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 15000));
	}
}
