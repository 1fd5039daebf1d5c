/*
 * Checks how DictionariesManager turns glosbeDict_ files in internal and external storage into
 * descriptors. It covers which names parse, which of two versions of a pair is kept, and which
 * files are deleted. The result is compared as sorted strings of each descriptor's fields, then
 * the files left in each directory are listed.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadServiceDbHelper;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DictionaryServer;

/** The rules by which DictionariesManager reads the dictionary files it finds. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryFilesTest {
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
	 * Creates or overwrites the file with a fixed four-byte body. The size field in each name is
	 * measured against it: 4 is complete, 999 is short.
	 */
	private static File file(File dir, String name) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		return file;
	}

	/**
	 * Directory listings come in no set order, so the names are sorted before they are compared.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	@Test
	public void namesAreParsedAndOlderShortOrUnfinishedFilesDeleted() throws Exception {
		// With external storage mounted, getExternalFilesDir returns a directory whose files the
		// manager reports, as fr-pl below shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		File internal = context.getFilesDir();
		File external = context.getExternalFilesDir(null);
		// Made before the activity starts, this name has no numeric version. By the time the files
		// are listed it is gone.
		file(internal, "glosbeDict_ar-uk-inprogress-inprogress-inprogress.dat");
		Robolectric.buildActivity(MainGlosbeDictionaryActivity.class).setup();

		// internal memory is read first: a newer version there, then an older one outside, and the other way round
		file(internal, "glosbeDict_de-en-200-4-ab_c+==.dat");
		file(external, "glosbeDict_de-en-100-4-ab_c+==.dat");
		file(internal, "glosbeDict_fr-pl-100-4-x.dat");
		file(external, "glosbeDict_fr-pl-200-4-x.dat");
		// shorter than their size: deleted unless still being downloaded
		file(internal, "glosbeDict_en-fr-100-999-x.dat");
		String downloading = file(internal, "glosbeDict_en-uk-100-999-x.dat").getAbsolutePath();
		// A download task with this file as destination makes the manager report it as DOWNLOADING
		// with its 4 bytes counted. The en-fr file, with the same declared size and no task, is
		// deleted instead.
		new DownloadServiceDbHelper(context).addTask(new DownloadTask(downloading, "http://127.0.0.1/", downloading, "", 1, 0, DownloadTask.DownloadTaskState.NEW, 0, true));
		// not dictionary names
		file(internal, "glosbeDict_DE-en-100-4-x.dat");
		file(internal, "glosbeDict_de-en-v100-4-x.dat");

		List<String> found = new ArrayList<String>();
		for (DictionaryDescriptor d : DictionariesManager.getInstance().getDictionaries()) {
			found.add(d.getIsoA() + "-" + d.getIsoB() + " " + d.getVersion() + " " + d.getSize() + " " + d.getChecksum() + " " + d.getState() + " "
					+ d.getDownloadedBytes() + " " + d.getPath().getParentFile().equals(internal));
		}
		Collections.sort(found);
		// Worked example: de-en keeps internal 200 over external 100, and fr-pl keeps external 200
		// over internal 100. So the newer version wins whichever directory is read first, and the
		// checksum ab_c+== from the name is reported as ab/c+==.
		assertEquals("[de-en 200 4 ab/c+== DOWNLOADED 0 true, en-uk 100 999 x DOWNLOADING 4 true, fr-pl 200 4 x DOWNLOADED 0 false]", found.toString());
		// The upper-case and v-prefixed names stay on disk but yield no descriptor. The older
		// de-en and fr-pl files are gone.
		assertEquals("[glosbeDict_DE-en-100-4-x.dat, glosbeDict_de-en-200-4-ab_c+==.dat, glosbeDict_de-en-v100-4-x.dat, glosbeDict_en-uk-100-999-x.dat]",
				sorted(internal.list()).toString());
		assertEquals("[glosbeDict_fr-pl-200-4-x.dat]", sorted(external.list()).toString());
	}
}
