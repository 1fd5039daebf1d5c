package com.teltalin.mobile.glosbedictionary.aruk.events;

import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseImage;

/**
 * An image thumbnail was clicked in the phrase details.
 */
public class PhraseImageClickedEvent {
	private final PhraseImage img;

	public PhraseImageClickedEvent(PhraseImage img) {
		this.img = img;
	}

	public PhraseImage getImg() {
		return img;
	}
}
