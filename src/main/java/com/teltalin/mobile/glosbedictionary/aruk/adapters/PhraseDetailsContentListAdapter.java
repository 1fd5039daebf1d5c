/*
 * Turns a mixed list of objects into rows of one phrase-details screen, where each row shows just
 * one of eight subviews, picked by the type of its item. getView clears text left over from the
 * view's earlier item, fills the subview for the current item through the matching populateView
 * overload, then hides the other subviews. Image rows register their ImageView in imagesToDisplay
 * under the image URL and post a download request; onEventMainThread later puts the bitmap into
 * the view still registered for that URL. Audio buttons, built for headers and translation rows,
 * share one click listener that plays the URL stored in the button's tag.
 */
package com.teltalin.mobile.glosbedictionary.aruk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.events.DownloadWebResourceEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.WebResourceDownloadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.AdditionalFields;
import com.teltalin.mobile.glosbedictionary.aruk.model.DeclensionInfo;
import com.teltalin.mobile.glosbedictionary.aruk.model.EntityWithLanguageAuthorAndText;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;
import com.teltalin.mobile.glosbedictionary.aruk.model.SimmilarPair;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PhraseDetailsContentListAdapter extends BaseAdapter {
    /**
     * Holds items of mixed types; getView relies on instanceof, so an object of an unknown type
     * still gets a row, but every subview in it is hidden.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Maps an image URL to the view waiting for that download; the weak reference does not keep a
     * discarded row alive, and the map is locked while it is read or changed.
     */
    private Map<String, WeakReference<ImageView>> imagesToDisplay = new HashMap<>();
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * One listener serves every audio button, because each button carries its own URL in its tag.
     */
    private PlayAudioClickListener playAudioOnClickListener = new PlayAudioClickListener();

    public PhraseDetailsContentListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int itemPos, View convertView, ViewGroup parent) {
        Object item = items.get(itemPos);
        // Every id listed here is set either visible or gone below, so a new row type needs its
        // subview id added to this array.
        int[] availableSubviews = {R.id.phrase_details_content_example, R.id.phrase_details_content_section_label,
                R.id.phrase_details_content_translation, R.id.phrase_details_content_image,
                R.id.phrase_details_content_header, R.id.phrase_details_content_progressBar,
                R.id.phrase_details_content_simmilar, R.id.phrase_details_content_declension};
        View itemView = convertView;
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.phrase_details_content_list_item, null);
        }
        // Stays 0 for an item of unknown type, which matches no id, so all subviews are hidden.
        int viewToShow = 0;
        // Runs before populating so a recycled convertView drops text and tags from the item it
        // showed before.
        cleanViewsNotRelatedToItem(itemView, item);
        // Any Pair counts as an example row; the cast assumes both halves are
        // EntityWithLanguageAuthorAndText.
        if (item instanceof Pair<?, ?>) {
            viewToShow = R.id.phrase_details_content_example;
            populateView(itemView, (Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText>) item,
                    itemPos);
        } else if (item instanceof PhraseAndMeanings) {
            viewToShow = R.id.phrase_details_content_translation;
            populateView(itemView, (PhraseAndMeanings) item, itemPos);
        } else if (item instanceof String) {
            viewToShow = R.id.phrase_details_content_section_label;
            populateView(itemView, (String) item, itemPos);
        } else if (item instanceof PhraseImage) {
            viewToShow = R.id.phrase_details_content_image;
            populateView(itemView, (PhraseImage) item, itemPos);
        } else if (item instanceof PhraseDetails) {
            viewToShow = R.id.phrase_details_content_header;
            populateView(itemView, (PhraseDetails) item, itemPos);
        } else if (item instanceof SimmilarPair) {
            viewToShow = R.id.phrase_details_content_simmilar;
            populateView(itemView, (SimmilarPair) item, itemPos);
        } else if (item instanceof DeclensionInfo) {
            viewToShow = R.id.phrase_details_content_declension;
            populateView(itemView, (DeclensionInfo) item, itemPos);
        } else if (item instanceof GetPhraseDetailsEvent) {
            // The progress bar row needs no data, so nothing is populated for it.
            viewToShow = R.id.phrase_details_content_progressBar;
        }
        for (int viewToShowHide : availableSubviews) {
            if (viewToShowHide == viewToShow) {
                itemView.findViewById(viewToShowHide).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(viewToShowHide).setVisibility(View.GONE);
            }
        }
        return itemView;
    }

    /**
     * Example row: both texts are HTML, and a blank side is hidden. The author text is cleared when
     * the first entity has none.
     */
    private void populateView(View itemView, final Pair<EntityWithLanguageAuthorAndText, EntityWithLanguageAuthorAndText> item, int itemPos) {
        TextView first = (TextView) itemView.findViewById(R.id.examplesList_first),
                second = (TextView) itemView.findViewById(R.id.examplesList_second),
                author = (TextView) itemView.findViewById(R.id.examplesList_author);
        if (item.first.getAuthor() != null) {
            author.setText(item.first.getAuthor().getName());
        } else {
            author.setText("");
        }
        if (StringUtils.isNotBlank(item.first.getFilteredText())) {
            first.setText(Html.fromHtml(item.first.getFilteredText()));
            first.setVisibility(View.VISIBLE);
        } else {
            first.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(item.second.getFilteredText())) {
            second.setText(Html.fromHtml(item.second.getFilteredText()));
            second.setVisibility(View.VISIBLE);
        } else {
            second.setVisibility(View.GONE);
        }
        // Rows alternate shades by position: position 0 gets list_even and position 3 gets
        // list_odd.
        itemView.setBackgroundResource(itemPos % 2 == 0 ? R.color.list_even : R.color.list_odd);
    }

    /**
     * Fills a translation row: the phrase text, fields from the phrase and the meaning joined into
     * one line, audio buttons, author, and one coloured view per meaning.
     */
    private void populateView(View itemView, PhraseAndMeanings item, int itemPos) {
        TextView phrase = (TextView) itemView.findViewById(R.id.phraseTranslationsList_phrase),
                phraseFieldsTv = (TextView) itemView.findViewById(R.id.phraseTranslationsList_phrase_fields);
        LinearLayout meanings = (LinearLayout) itemView.findViewById(R.id.phraseTranslationsList_meanings);
        TextView author = (TextView) itemView.findViewById(R.id.phraseTranslationsList_author);
        ViewGroup audioContainer = (ViewGroup) itemView.findViewById(R.id.phraseTranslationsList_audioContainer);
        if (StringUtils.isBlank(item.getText())) {
            phrase.setVisibility(View.GONE);
        } else {
            phrase.setVisibility(View.VISIBLE);
            phrase.setText(item.getText());
        }
        // With neither set of fields present, both the fields text and the audio buttons are
        // hidden.
        if (item.getPhraseFields() == null && item.getMeaningFields() == null) {
            phraseFieldsTv.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
        } else {
            StringBuilder fieldsSb = new StringBuilder();
            List<String> audioUrls = new ArrayList<>();
            if (item.getPhraseFields() != null) {
                fieldsSb.append(com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils.convertFieldsToString(item.getPhraseFields()));
                // Only the phrase fields contribute audio URLs; the meaning fields add text only.
                if (item.getPhraseFields().getAudio() != null)
                    audioUrls.addAll(item.getPhraseFields().getAudio());
            }
            if (item.getMeaningFields() != null) {
                // A single space separates the two field strings, and only when the phrase part
                // produced text.
                if (fieldsSb.length() > 0)
                    fieldsSb.append(" ");
                fieldsSb.append(com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils.convertFieldsToString(item.getMeaningFields()));
            }
            String fieldsStr = fieldsSb.toString().trim();
            // The trimmed copy decides visibility, so whitespace alone hides the view; when text
            // remains, the untrimmed builder text is what is shown.
            if (fieldsStr.length() > 0) {
                phraseFieldsTv.setText(fieldsSb.toString());
                phraseFieldsTv.setVisibility(View.VISIBLE);
            } else {
                phraseFieldsTv.setVisibility(View.GONE);
            }
            // An empty URL list hides the audio container.
            createAudioButtons(audioContainer, audioUrls, itemView);
        }
        if (item.getAuthor() != null) {
            author.setVisibility(View.VISIBLE);
            author.setText(item.getAuthor().getName());
        } else {
            author.setVisibility(View.GONE);
        }
        if (!item.getMeanings().isEmpty()) {
            meanings.setVisibility(View.VISIBLE);
            // Meaning views are built fresh on every bind, so a recycled row's old ones are
            // removed first.
            meanings.removeAllViews();
            final int colors[] = {0xff33b5e5, 0xff99cc00};
            int colorId = 0;
            for (Meaning meaning : item.getMeanings()) {
                TextView meaningView = new TextView(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    meaningView.setTextIsSelectable(true);
                }
                meaningView.setText(Html.fromHtml("<i style='color: #0099CC;'>{" + meaning.getLang() + "}</i> " +
                        meaning.getFilteredText()));
                meaningView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Colours cycle through the two entries: meanings 1, 2 and 3 get colors[0],
                // colors[1] and colors[0] again.
                meaningView.setTextColor(colors[colorId]);
                colorId++;
                colorId %= colors.length;
                meanings.addView(meaningView);
            }
        } else {
            meanings.setVisibility(View.GONE);
        }
        itemView.setBackgroundResource(R.color.list_odd);
    }

    /**
     * Fills an image row with a 100x100 image URL, author and target phrases; the download starts
     * only when the view does not already show that URL.
     */
    private void populateView(View itemView, PhraseImage img, int itemPos) {
        ImageView image = (ImageView) itemView.findViewById(R.id.phraseTranslationsList_image);
        TextView imagePhrase = (TextView) itemView.findViewById(R.id.phraseTranslationsList_imagePhrase);
        TextView imageAuthor = (TextView) itemView.findViewById(R.id.phraseTranslationsList_imageAuthor);
        String imageUrl = img.getImageUrl(100, 100);
        // Reads the first author, so the image must list at least one.
        imageAuthor.setText(img.getAuthors().get(0).getName());
        // The ImageView's tag is set to the URL only once the bitmap arrives, so a rebind of the
        // same image skips both the download and the rebuild of the phrase text.
        if (!imageUrl.equals(image.getTag())) {
            StringBuilder imagePhrasesSb = new StringBuilder(100);
            boolean comma = false;
            for (String phrase : img.getTargetPhrases()) {
                // The literal string "null" is skipped, and the comma flag turns on only after an
                // entry is appended: phrases "a", "null", "b" give "a, b".
                if (!"null".equals(phrase)) {
                    if (comma)
                        imagePhrasesSb.append(", ");
                    imagePhrasesSb.append(phrase);
                    comma = true;
                }
            }
            imagePhrase.setText(imagePhrasesSb.toString());
            // Registered before the download event is posted, so the result can find its target
            // view. A recycled row no longer waits for the image it was bound to before.
            synchronized (imagesToDisplay) {
                for (Iterator<WeakReference<ImageView>> it = imagesToDisplay.values().iterator(); it.hasNext(); ) {
                    if (it.next().get() == image)
                        it.remove();
                }
                imagesToDisplay.put(imageUrl, new WeakReference<>(image));
            }
            EventBusService.post(new DownloadWebResourceEvent(imageUrl));
        }
        itemView.setTag(img);
    }

    private void populateView(View itemView, String item, int itemPos) {
        TextView label = (TextView) itemView.findViewById(R.id.phrase_details_content_section_label);
        label.setText(item);
        itemView.setBackgroundResource(R.color.list_odd);
    }

    /**
     * Fills the header with the phrase text and, when the fields render to non-blank text, the
     * fields line and its audio buttons.
     */
    private void populateView(View itemView, final PhraseDetails item, int itemPos) {
        TextView label = (TextView) itemView.findViewById(R.id.phrase_details_content_header_text);
        TextView fieldsTv = (TextView) itemView.findViewById(R.id.phrase_details_content_header_fields);
        ViewGroup audioContainer = (ViewGroup) itemView.findViewById(R.id.phrase_details_content_header_audio);
        if (item.getFields() != null) {
            AdditionalFields fields = item.getFields();
            String fieldsStr = com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils.convertFieldsToString(fields);
            if (StringUtils.isNotBlank(fieldsStr)) {
                fieldsTv.setText(fieldsStr);
                fieldsTv.setVisibility(View.VISIBLE);
                // Audio buttons appear only alongside non-blank fields text; blank text hides the
                // container even if audio URLs exist.
                createAudioButtons(audioContainer, item.getFields().getAudio(), itemView);
            } else {
                fieldsTv.setVisibility(View.GONE);
                audioContainer.setVisibility(View.GONE);
            }
        } else {
            fieldsTv.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);
        }
        label.setText(item.getText());
    }

    /**
     * Shows a similar pair; tapping the first text requests details for that phrase.
     */
    private void populateView(View itemView, final SimmilarPair item, int itemPos) {
        TextView first = (TextView) itemView.findViewById(R.id.phrase_details_content_simmilar_first),
                second = (TextView) itemView.findViewById(R.id.phrase_details_content_simmilar_second);
        first.setText(item.from);
        second.setText(item.to);
        // A new listener replaces the old one on each bind, so a recycled row never opens the
        // phrase it showed before.
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusService.post(new GetPhraseDetailsEvent(item.from));
            }
        });
    }

    /**
     * Declension text and forms are HTML; each blank one is hidden on its own.
     */
    private void populateView(View itemView, final DeclensionInfo item, int itemPos) {
        TextView forms = (TextView) itemView.findViewById(R.id.phrase_details_content_declension_forms),
                text = (TextView) itemView.findViewById(R.id.phrase_details_content_declension_text);
        if (StringUtils.isNotBlank(item.declension)) {
            text.setText(Html.fromHtml(item.declension));
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(item.declensionForms)) {
            forms.setText(Html.fromHtml(item.declensionForms));
            forms.setVisibility(View.VISIBLE);
        } else {
            forms.setVisibility(View.GONE);
        }
    }

    /**
     * Pending image registrations are dropped too, so a download that arrives afterwards finds no
     * entry and is ignored.
     */
    public void clear() {
        items.clear();
        imagesToDisplay.clear();
    }

    public void add(Object item) {
        items.add(item);
    }

    /**
     * Only text, child views and the row tag are reset here; visibility is set afterwards in
     * getView.
     */
    private void cleanViewsNotRelatedToItem(View itemView, Object item) {
        TextView phrase = (TextView) itemView.findViewById(R.id.phraseTranslationsList_phrase);
        LinearLayout meanings = (LinearLayout) itemView.findViewById(R.id.phraseTranslationsList_meanings);
        ImageView image = (ImageView) itemView.findViewById(R.id.phraseTranslationsList_image);
        TextView imageAuthor = (TextView) itemView.findViewById(R.id.phraseTranslationsList_imageAuthor),
                meaningAuthor = (TextView) itemView.findViewById(R.id.phraseTranslationsList_author),
                first = (TextView) itemView.findViewById(R.id.examplesList_first),
                second = (TextView) itemView.findViewById(R.id.examplesList_second),
                author = (TextView) itemView.findViewById(R.id.examplesList_author),
                label = (TextView) itemView.findViewById(R.id.phrase_details_content_section_label);
        if (!(item instanceof String)) {
            label.setText("");
        }
        if (!(item instanceof PhraseAndMeanings)) {
            meanings.removeAllViews();
            meaningAuthor.setText("");
            phrase.setText("");
        }
        if (!(item instanceof Pair)) {
            first.setText("");
            second.setText("");
            author.setText("");
        }
        // The row tag marks an image row for clicks, so other rows must not keep it.
        if (!(item instanceof PhraseImage)) {
            itemView.setTag(null);
        }
    }

    /**
     * Handles a finished download: when its URL is registered and its data is a Bitmap, the
     * registered view shows it and takes the URL as its tag.
     */
    public void onEventMainThread(WebResourceDownloadedEvent e) {
        if (imagesToDisplay.containsKey(e.getUrl()) && e.getData() instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) e.getData();
            ImageView image = null;
            synchronized (imagesToDisplay) {
                WeakReference<ImageView> imageRef = imagesToDisplay.get(e.getUrl());
                image = imageRef.get();
                // The view was collected, so its entry is dropped.
                if (image == null)
                    imagesToDisplay.remove(e.getUrl());
                // A view whose tag already holds this URL is left untouched.
                if (image != null && !e.getUrl().equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                    image.setTag(e.getUrl());
                }
            }
            // The entry is removed in every case, so each registration is answered at most once; a
            // new bind of the URL has to register again.
            imagesToDisplay.remove(e.getUrl());
        }
    }

    /**
     * Adds one speaker button per URL, with the URL stored in its tag for PlayAudioClickListener;
     * a null or empty list hides the container.
     */
    private void createAudioButtons(final ViewGroup audioContainer, List<String> audioUrls, View parentView) {
        if (audioUrls != null && !audioUrls.isEmpty()) {
            audioContainer.setVisibility(View.VISIBLE);
            // A recycled container would otherwise keep its old buttons next to the new ones.
            audioContainer.removeAllViews();
            for (String audioUrl : audioUrls) {
                ImageView btn = new ImageView(parentView.getContext());
                audioContainer.addView(btn);
                btn.setImageResource(R.drawable.ic_action_volume_on_black);
                btn.setTag(audioUrl);
                btn.setOnClickListener(playAudioOnClickListener);
            }
        } else {
            audioContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Plays a button's audio through its own MediaPlayer, showing the active icon and disabling
     * the button until playback ends or fails.
     */
    private class PlayAudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final ImageView btn = (ImageView)v;
            btn.setImageResource(R.drawable.ic_action_volume_on);
            // Disabling the button stops repeated taps from starting a second player before this
            // one finishes.
            btn.setEnabled(false);
            String audioUrl = v.getTag().toString();
            final MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepareAsync does not block the click, and playback starts once the player
                // reports it is prepared.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // On completion the icon and enabled state are restored and the player is
                // released.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        btn.setEnabled(true);
                        btn.setImageResource(R.drawable.ic_action_volume_on_black);
                        mp.release();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        btn.setImageResource(R.drawable.ic_action_volume_on_black);
                        btn.setEnabled(true);
                        mp.release();
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepareAsync();
            } catch (Throwable e) {
                btn.setImageResource(R.drawable.ic_action_volume_on_black);
                btn.setEnabled(true);
                mediaPlayer.release();
                EasyTracker.getTracker().sendException("Can't play audio file: " + audioUrl, e, false);
            }
        }
    }
}
