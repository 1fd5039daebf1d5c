/*
 * Lists the offline dictionaries held by DictionariesManager, followed by an "Other dictionaries"
 * entry, and shows the server fetch status and a download button for the current language pair.
 * All of this is redrawn by refresh(), which runs once in onCreate and again on each dictionary,
 * fetch and download event handled below. Downloads go through chooseStorageAndDownload. The
 * button calls it with no dictionary to replace, while an UpdateDictionaryEvent passes the
 * installed dictionary it replaces.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.adapters.DictionariesListAdapter;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesInformationFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetDictionariesInfoEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.FetchingDictionariesInfoEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadErrorNotEnoughSpace;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadStartedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.helpers.FsSpaceInfo;

import java.util.List;

/**
 * Lists the downloaded dictionaries and offers the current pair for download on a chosen storage.
 * The list adapter is on the event bus while the screen lives, so rows follow download progress.
 */
public class ManageDictionariesActivity extends BaseEventBusAwareActivity {
	/**
	 * Created once in onCreate and refilled in place by every refresh, so the list view and the
	 * event bus subscription keep the same instance.
	 */
	private DictionariesListAdapter adapter;
	private TextView statusView;
	private Button downloadButton;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_dictionaries);
		statusView = (TextView) findViewById(R.id.manage_dictionaries_status);
		downloadButton = (Button) findViewById(R.id.manage_dictionaries_download_btn);
		listView = (ListView) findViewById(R.id.manage_dictionaries_list);
		adapter = new DictionariesListAdapter(this);
		// Must stay paired with the unregister in onDestroy. The adapter is a separate subscriber
		// from this activity.
		EventBusService.register(adapter);
		listView.setAdapter(adapter);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The descriptor is read again at click time rather than captured, so a fetch that
				// finished after the last refresh is used. Null as the second argument means
				// nothing is deleted before the download.
				chooseStorageAndDownload(DictionariesManager.getInstance().getCurrentDictionaryRemoteDescriptor(), null);
			}
		});
		// The fetch runs asynchronously, so refresh draws the current state at once. The result
		// comes back as a DictionariesInformationFetchedEvent, which triggers refresh again.
		EventBusService.post(new GetDictionariesInfoEvent());
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so no bus event reaches the adapter while the
		// activity is being torn down.
		EventBusService.unregister(adapter);
		super.onDestroy();
	}

	private void refresh() {
		DictionariesManager manager = DictionariesManager.getInstance();
		// The adapter is cleared and refilled, and the fixed text entry always comes last. For
		// example, two dictionaries give three rows, and none give one.
		adapter.clear();
		for (DictionaryDescriptor dd : manager.getDictionaries()) {
			adapter.addItem(dd);
		}
		adapter.addItem(getString(R.string.Other_dictionaries));
		// Set again rather than notified, so the rows are new views: a descriptor of an earlier
		// refresh still redraws its old row on a late download event.
		listView.setAdapter(adapter);

		DictionariesManager.RemoteDescriptorsState state = manager.getRemoteDescriptorsState();
		statusView.setVisibility(View.VISIBLE);
		// Only FETCHING and ERROR show a message; any other state hides the status line.
		if (state == DictionariesManager.RemoteDescriptorsState.FETCHING) {
			statusView.setText(R.string.Fetching_dictionaries_information);
		} else if (state == DictionariesManager.RemoteDescriptorsState.ERROR) {
			statusView.setText(R.string.Cant_contact_the_server);
		} else {
			statusView.setVisibility(View.GONE);
		}

		DictionaryDescriptor remote = manager.getCurrentDictionaryRemoteDescriptor();
		// The button appears only when the server described the current pair and no offline copy
		// exists or is downloading. After a DownloadStartedEvent, the refresh hides it.
		if (remote != null && !manager.isCurrentOfflineDictionaryAvailableOrBeingDownloaded()) {
			downloadButton.setText(getString(R.string.Download_dictionary, InfrastructureUtil.getCurrentDictionaryName(),
					StringUtils.printBytesHumanReadable(remote.getSize())));
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for the storage, each option with its free space, and starts the download there. The
	 * replaced version is deleted first, so the offline reader closes it and opens the new one.
	 */
	private void chooseStorageAndDownload(final DictionaryDescriptor remote, final DictionaryDescriptor replaced) {
		// The dialog's "which" index maps back into this list, because names is built in the same
		// order. Free space is read once, when the dialog opens.
		final List<FsSpaceInfo> options = InfrastructureUtil.getAvailableStorageOptions();
		String[] names = new String[options.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = options.get(i).type.getName() + " (" + options.get(i).getAvailableSpaceHumanReadable() + ")";
		}
		new AlertDialog.Builder(this).setTitle(R.string.Choose_storage)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (replaced != null) {
							DictionariesManager.getInstance().deleteDictionary(replaced);
						}
						DictionariesManager.getInstance().downloadDictionary(options.get(which).type, remote);
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	/**
	 * Downloads the remote descriptor of the given installed dictionary and passes that dictionary
	 * as the one to replace.
	 */
	public void onEventMainThread(UpdateDictionaryEvent e) {
		chooseStorageAndDownload(e.getDictionaryDescriptor().getRemoteDescriptor(), e.getDictionaryDescriptor());
	}

	/**
	 * This handler and those below redraw the whole screen rather than patching single rows.
	 */
	public void onEventMainThread(DictionariesChangedEvent e) {
		refresh();
	}

	public void onEventMainThread(DictionaryChangedEvent e) {
		refresh();
	}

	public void onEventMainThread(FetchingDictionariesInfoEvent e) {
		refresh();
	}

	public void onEventMainThread(DictionariesInformationFetchedEvent e) {
		refresh();
	}

	public void onEventMainThread(DownloadStartedEvent e) {
		refresh();
	}

	public void onEventMainThread(DownloadErrorNotEnoughSpace e) {
		refresh();
	}
}
