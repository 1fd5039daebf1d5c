/*
 * Backs a list of management rows: DictionaryDescriptor items show name, size, creation date,
 * download progress and action buttons, while String items show only the other-dictionaries text.
 * Each bind of a descriptor row builds a Handler that redraws the row from the descriptor's state.
 * It also registers a change listener on the descriptor that posts an empty message to that
 * Handler, and fires the listener once for the first draw. The onEventMainThread methods match
 * download events to tracked descriptors by destination path, copy progress figures into them and
 * call notifyAboutChanges. Delete, cancel and update buttons hand the work to DictionariesManager
 * or the event bus.
 */
package com.teltalin.mobile.glosbedictionary.aruk.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.UpdateDictionaryEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor.State;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.LanguagesUtils;
import com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadEndedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadProgressEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DictionariesListAdapter extends BaseAdapter {

	/**
	 * Mixed rows: getView treats each String as the other-dictionaries row and casts every other
	 * item to DictionaryDescriptor.
	 */
	private List<Object> items;

	private LayoutInflater inflater = null;

    /**
     * Only descriptors added through addItem land here, so only those receive download events.
     */
    private List<DictionaryDescriptor> dictionaryDescriptors;
    /**
     * Scale of the progress bar and of descriptor progress values; 50 of 200 bytes downloaded
     * becomes 50 * 300 / 200 = 75.
     */
    private static final int PROGRESS_MAX_VAL = 300;
    /**
     * 1 means update every time
     */
	private static final int UPDATE_PROGRESS_TEXTS_EVERY_X_EVENTS = 1;

    /**
     * Starts with no rows; rows come through addItem, which also registers descriptors for
     * download events.
     */
    public DictionariesListAdapter(Context context) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<Object>();
        this.dictionaryDescriptors = new ArrayList<DictionaryDescriptor>();
	}

	/**
	 * Descriptors among the given items receive no download events; only those added through
	 * addItem do.
	 */
	public DictionariesListAdapter(Context context, List<Object> items) {
		// The given list object itself is kept, so addItem and clear change the caller's list as
		// well.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.dictionaryDescriptors = new ArrayList<DictionaryDescriptor>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when rows before it are added or removed.
		return position;
	}

	@Override
	public View getView(int itemPos, View convertView, ViewGroup parent) {
		View v;
		LinearLayout dictionariesListItemView;
		// A recycled row keeps the views and visibility of the item it showed before, so the child
		// loop below resets visibility for each bind.
		if (convertView == null) {
			v = inflater.inflate(R.layout.manage_dictionaries_list_item, null);
		} else {
			v = convertView;
		}
		// The cast requires manage_dictionaries_list_item to have a LinearLayout root.
		dictionariesListItemView = (LinearLayout) v;
		// The row remembers the item it shows, so the handler of a descriptor bound to it earlier
		// leaves it alone.
		dictionariesListItemView.setTag(items.get(itemPos));
		// size name etc. TextViews initialization
		final TextView nameView = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_dictionary_name);
		final TextView dictionarySizeView = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_dictionary_size);
		final TextView dictionaryVersionView = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_dictionary_version);
        final TextView updateMessageView = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_new_version_available_message);
        final TextView errorMessage = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_error_message);

        updateMessageView.setVisibility(View.GONE);

		final TextView downloadSpeed = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_dictionary_download_speed);
		final TextView timeLeft = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_dictionary_time_remaining);

        final ProgressBar progressBar = (ProgressBar) dictionariesListItemView
				.findViewById(R.id.manage_dictionaries_list_item_download_progress);
		final TextView otherDictionaries = (TextView) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_other_dictionaries);

		boolean isOtherDictionariesText = items.get(itemPos) instanceof String;
		
		// hide and show other dictionaries message
		for(int i = 0; i < dictionariesListItemView.getChildCount(); i++) {
			View v_ = dictionariesListItemView.getChildAt(i);
			boolean isVisible = false;
			if(isOtherDictionariesText && v_ == otherDictionaries) {
				isVisible = true;
			}
			if(!isOtherDictionariesText && v_ != otherDictionaries) {
				isVisible = true;
			}
			dictionariesListItemView.getChildAt(i).setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
		
		if (!isOtherDictionariesText) {

			final DictionaryDescriptor dictionaryDescriptor = (DictionaryDescriptor) items.get(itemPos);

            // Progress is recomputed from the stored byte count on each bind, e.g. 40 of 120 bytes
            // gives 40 * 300 / 120 = 100, so a new row starts at the last known position.
            progressBar.setMax(PROGRESS_MAX_VAL);
            dictionaryDescriptor.setProgress((int) (dictionaryDescriptor.getDownloadedBytes() * PROGRESS_MAX_VAL / dictionaryDescriptor.getSize()));
            progressBar.setProgress(dictionaryDescriptor.getProgress());

            final Button updateButton = (Button) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_update_btn);
            final Button deleteButton = (Button) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_delete_btn);
            final Button cancelButton = (Button) dictionariesListItemView.findViewById(R.id.manage_dictionaries_list_item_cancel_btn);

            // A fresh Handler per bind, tied to the looper of the thread running getView, so its
            // redraws run on that thread and use the row views captured above.
            Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Compared by reference: a recycled row now tagged with another descriptor
                    // ignores this stale handler.
                    if (dictionariesListItemView.getTag() != dictionaryDescriptor) {
                        return;
                    }
                    Language langA = LanguagesUtils.getInstance().getLanguageForIsoCode(
                            dictionaryDescriptor.getIsoA());
                    Language langB = LanguagesUtils.getInstance().getLanguageForIsoCode(
                            dictionaryDescriptor.getIsoB());
                    // Both directions are shown, e.g. local names A and B give "A-B B-A".
                    updateTextView(nameView, langA.getLocalName() + "-" + langB.getLocalName()
                                    + " " + langB.getLocalName() + "-" + langA.getLocalName(), true);

                    updateTextView(
                            dictionarySizeView,
                            StringUtils.printBytesHumanReadable(dictionaryDescriptor.getSize()), true);
                    // The version text is the creation date formatted with df.
                    updateTextView(
                            dictionaryVersionView,
                            String.valueOf(df.format(dictionaryDescriptor.getCreateDate())), true);

                    // Speed and remaining time need both resume counters to be positive, which
                    // also keeps the division below from using zero milliseconds.
                    if (dictionaryDescriptor.getBytesSinceLastResume() > 0 && dictionaryDescriptor.getMilisecondsSinceLastResume() > 0) {
                        if(dictionaryDescriptor.getProgress() % UPDATE_PROGRESS_TEXTS_EVERY_X_EVENTS == 0) {
                            // For example, 2,000,000 bytes in 4,000 ms gives 500,000 bytes/s, and
                            // 10,000,000 bytes still missing give 20 s left.
                            long bytesPerSecond = (1000l * dictionaryDescriptor.getBytesSinceLastResume() / dictionaryDescriptor.getMilisecondsSinceLastResume());
                            long fullDownloadTime = (long)((((double) dictionaryDescriptor.getSize() - dictionaryDescriptor.getDownloadedBytes())) / bytesPerSecond);
                            // The texts stay visible only while DOWNLOADING; in other states
                            // updateTextView hides their parent containers.
                            updateTextView(downloadSpeed, StringUtils.printBytesHumanReadable(bytesPerSecond) + "/s", dictionaryDescriptor.getState() == State.DOWNLOADING);
                            updateTextView(timeLeft, StringUtils.printTimeHumanReadable(fullDownloadTime), dictionaryDescriptor.getState() == State.DOWNLOADING);
                        }
                    } else {
                        // There is no speed sample yet, so both text containers are hidden.
                        updateTextView(downloadSpeed, null, false);
                        updateTextView(timeLeft, null, false);
                    }

                    // Each handled state sets the whole group of controls; other states leave
                    // visibility as the bind left it.
                    switch (dictionaryDescriptor.getState()) {
                        case DOWNLOADING:
                            cancelButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            ((View)downloadSpeed.getParent()).setVisibility(View.VISIBLE);
                            ((View)timeLeft.getParent()).setVisibility(View.VISIBLE);

                            updateButton.setVisibility(View.GONE);
                            updateMessageView.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            errorMessage.setVisibility(View.GONE);
                            // Touches the bar only when the value has moved.
                            if (progressBar.getProgress() != dictionaryDescriptor.getProgress()) {
                                progressBar.setProgress(dictionaryDescriptor.getProgress());
                            }
                            break;
                        case DOWNLOADED:
                            cancelButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            ((View)downloadSpeed.getParent()).setVisibility(View.GONE);
                            ((View)timeLeft.getParent()).setVisibility(View.GONE);

                            deleteButton.setVisibility(View.VISIBLE);
                            errorMessage.setVisibility(View.GONE);

                            // An update is offered only when a remote descriptor exists with a
                            // higher version, e.g. local 3 and remote 4.
                            if(dictionaryDescriptor.getRemoteDescriptor() != null
                                    && dictionaryDescriptor.getVersion() < dictionaryDescriptor.getRemoteDescriptor().getVersion()) {
                                updateButton.setVisibility(View.VISIBLE);
                                updateMessageView.setVisibility(View.VISIBLE);
                            } else {
                                updateButton.setVisibility(View.GONE);
                                updateMessageView.setVisibility(View.GONE);
                            }
                            break;
                        case ERROR:
                            cancelButton.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            updateButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            updateMessageView.setVisibility(View.GONE);
                            ((View)downloadSpeed.getParent()).setVisibility(View.GONE);
                            ((View)timeLeft.getParent()).setVisibility(View.GONE);

                            // Delete is shown again here, so a dictionary in error can still be
                            // removed.
                            deleteButton.setVisibility(View.VISIBLE);
                            errorMessage.setVisibility(View.VISIBLE);
                            // messageId is handed to setText as a resource id.
                            errorMessage.setText(dictionaryDescriptor.getErrorType().messageId);
                            break;
                        default:
                            break;
                    }
                }
            };

            // This listener replaces any listener set by an earlier bind of the same descriptor.
            // Only the most recently bound row's handler receives changes, and only while the row
            // still shows this descriptor.
            DictionaryDescriptor.DictionaryDescriptorChangedListener ddChangeListener = new DictionaryDescriptor.DictionaryDescriptorChangedListener() {
                @Override
                public void onDictionaryDescriptorChanged(
                        DictionaryDescriptor dd) {
                    mHandler.sendEmptyMessage(0);
                }
            };

            // These visibilities hold until the queued first redraw runs, since the listener call
            // below only posts a message.
            if(dictionaryDescriptor.getState() == State.DOWNLOADING) {
				cancelButton.setVisibility(View.VISIBLE);
            } else if(dictionaryDescriptor.getState() == State.DOWNLOADED) {
                deleteButton.setVisibility(View.VISIBLE);
            } else if(dictionaryDescriptor.getState() == State.ERROR) {
                errorMessage.setVisibility(View.VISIBLE);
            }

            // Registering before the call below means that later descriptor changes reach this
            // row's handler too.
            dictionaryDescriptor.setOnDescriptorChanged(ddChangeListener);
            // Queues the first full draw; name, size and state appear once the handler's looper
            // processes the message after getView returns.
            ddChangeListener.onDictionaryDescriptorChanged(dictionaryDescriptor);

            deleteButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The dialog uses InfrastructureUtil's current context because the adapter
                    // keeps no context of its own; confirming deletes through DictionariesManager
                    // and posts DictionariesChangedEvent.
                    AlertDialog.Builder builder = new AlertDialog.Builder(InfrastructureUtil.getCurrentContext());
                    builder.setMessage(R.string.Are_you_sure_you_want_to_delete_dictionary).setCancelable(true)
                            .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DictionariesManager.getInstance().deleteDictionary(dictionaryDescriptor);
                                    EventBusService.post(new DictionariesChangedEvent());
                                }
                            }).setNegativeButton(R.string.Cancel, null).show();
                }
            });
			cancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // No redraw happens here; the row changes on the next change notification for
                    // the descriptor.
                    DictionariesManager.getInstance().cancelDictionaryDownload(dictionaryDescriptor);
                }
            });
			updateButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The update itself is left to whatever handles UpdateDictionaryEvent.
                    EventBusService.post(new UpdateDictionaryEvent(dictionaryDescriptor));
				}
			});
		}

		return dictionariesListItemView;
	}

	/**
	 * When visible, this shows the view and sets the text only if it differs, which avoids
	 * needless redraws. When hidden, val is ignored and the parent is hidden rather than the view,
	 * so callers must show the parent again, as the DOWNLOADING case does.
	 */
	private void updateTextView(TextView v, String val, boolean visible) {
		if (visible) {
			v.setVisibility(View.VISIBLE);
			if (v.getText().toString().equals(val) == false) {
				v.setText(val);
				v.invalidate();
			}
		} else {
			((View) v.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Pattern is year.month.day hour:minute:second on a 24-hour clock; it is used only by the row
	 * handlers.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * Strings go only into items; descriptors also go into dictionaryDescriptors so download
     * events can find them.
     */
    public void addItem(Object item) {
        items.add(item);
        if(item instanceof DictionaryDescriptor) {
            dictionaryDescriptors.add((DictionaryDescriptor) item);
        }
    }

	/**
	 * dictionaryDescriptors is left as is, so descriptors added before still receive download
	 * events.
	 */
	public void clear() {
		items.clear();
	}

    /**
     * Time of the last handled progress event; the initial 0 lets the first one through. It is
     * shared by all descriptors.
     */
    long lastUpdateEvent = 0;
    final long minMilisecondsBetweenUpdates = 1000;

    /**
     * Ended events skip the throttle and match descriptors by absolute path against the task's
     * destination path string.
     */
    public void onEventMainThread(DownloadEndedEvent e) {
        for(DictionaryDescriptor dd : dictionaryDescriptors) {
            if(dd.getPath().getAbsolutePath().equals(e.getTask().getDestPath())) {
                dd.notifyAboutChanges();
            }
        }
    }

    /**
     * One window covers all downloads: after an event handled at 10,000 ms, any progress event at
     * 10,600 ms is dropped, and one at 11,000 ms passes.
     */
    public void onEventMainThread(DownloadProgressEvent e) {
        if(System.currentTimeMillis() - lastUpdateEvent >= minMilisecondsBetweenUpdates) {
            for(DictionaryDescriptor dd : dictionaryDescriptors) {
                if(dd.getPath().getAbsolutePath().equals(e.getTask().getDestPath())) {
                    dd.setDownloadedBytes(e.getBytesDownloaded());
                    // Computed in double: 1,500 of 6,000 bytes gives 1,500 * 300 / 6,000 = 75.
                    dd.setProgress((int) ((double) e.getBytesDownloaded() * PROGRESS_MAX_VAL / e.getTotalBytes()));

                    dd.setBytesSinceLastResume(e.getBytesSinceLastResume());
                    dd.setMilisecondsSinceLastResume(e.getMilisecondsSinceLastResume());

                    dd.notifyAboutChanges();
                    // The timer restarts only when a descriptor matched, so unmatched events never
                    // hold back later ones.
                    lastUpdateEvent = System.currentTimeMillis();
                }
            }
        }
    }
}
