/*
 * Checks that a dictionary file whose bytes are not a dictionary is removed at start-up, that
 * exactly one error naming its path reaches the DictionaryServer, and that the main screen asks
 * the user to download it again. The server is started once before the class's tests and stopped
 * once after them.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import standin.DictionaryServer;

/** An unreadable dictionary file is deleted, reported to the server, and the user is told. */
@RunWith(RobolectricTestRunner.class)
public class BrokenDictionaryFileTest {
	/**
	 * Shared through this static field by startServer, the test and stopServer.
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
	public void unreadableFileIsDeletedReportedAndTheUserTold() throws Exception {
		byte[] garbage = "this is not a dictionary, only some text of its length".getBytes("UTF-8");
		// OldDictionaryFileTest's helper gives the file a name whose declared size equals the
		// garbage's byte count, so the length matches and only the content is wrong.
		File file = OldDictionaryFileTest.dictionaryFile(1388534400000L, garbage.length);
		FileOutputStream out = new FileOutputStream(file);
		out.write(garbage);
		out.close();
		MainGlosbeDictionaryActivity main = Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup().get();
		// Reporting happens asynchronously, so the test polls for up to 5000 ms until at least one
		// error has arrived before it checks the file and the message.
		AppDriver.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getReportedErrors().size() > 0;
			}
		}, 5000);
		assertFalse(file.exists());
		assertEquals("[Can't open dictionary file: " + file.getAbsolutePath() + "]", server.getReportedErrors().toString());
		String shown = AppDriver.visibleTexts(main.getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("Can't open the offline dictionary. Please download it once again."));
	}
}
