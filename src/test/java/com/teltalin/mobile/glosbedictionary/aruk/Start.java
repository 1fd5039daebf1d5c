package com.teltalin.mobile.glosbedictionary.aruk;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainGlosbeDictionaryActivity under Robolectric against the stand-in servers,
 * types the phrase given as -Dphrase into the search box, presses search and prints the screen.
 * With -Ddownload=true it first downloads the pair's offline dictionary from the home page's
 * button, and with -Doffline=true it turns the network off before typing.
 * Run with: mvn -q test -Dtest=Start -Dphrase=...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		standin.DictionaryServer server = standin.DictionaryServer.start();
		try {
			AppDriver.registerFreeSpace(1L << 30);
			MainGlosbeDictionaryActivity activity = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
			AppDriver.settle(1500);
			System.out.println("== Main screen\n" + AppDriver.screen(activity));
			if (Boolean.getBoolean("download")) {
				ManageDictionariesActivity manage = ManageDictionariesTest.openManageScreen(activity).get();
				manage.findViewById(R.id.manage_dictionaries_download_btn).performClick();
				ManageDictionariesTest.chooseInternalStorage();
				AppDriver.settle(1000);
				System.out.println("== Offline dictionaries screen after the download\n" + ManageDictionariesTest.rows(manage));
				System.out.println("== Main screen\n" + AppDriver.screen(activity));
			}
			if (Boolean.getBoolean("offline")) {
				DownloadServiceTest.network(false, true);
				AppDriver.settle(1000);
				System.out.println("== Network off\n" + AppDriver.screen(activity));
			}
			String phrase = System.getProperty("phrase", "");
			if (phrase.length() > 0) {
				EditText searchBox = (EditText) activity.findViewById(R.id.searchBox_textEdit);
				searchBox.setText(phrase);
				AppDriver.settle(1500);
				System.out.println("== Typed \"" + phrase + "\"\n" + AppDriver.screen(activity));
				searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
				AppDriver.settle(2000);
				System.out.println("== Search pressed\n" + AppDriver.screen(activity));
			}
		} finally {
			server.stop();
		}
	}
}
