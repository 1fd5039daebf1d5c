package com.teltalin.mobile.glosbedictionary.aruk.events;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeService;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;

/**
 * Result of a GetPhraseDetailsEvent. The details are null when no provider was available or the
 * lookup failed; the provider is the one requested, or null.
 */
public class PhraseDetailsFetchedEvent extends NumberedEvent {
	public final PhraseDetails phraseDetails;
	public final GlosbeService.AvailableDataProviders dataProvider;

	public PhraseDetailsFetchedEvent(PhraseDetails phraseDetails, GlosbeService.AvailableDataProviders dataProvider) {
		this.phraseDetails = phraseDetails;
		this.dataProvider = dataProvider;
	}

	public PhraseDetails getPhraseDetails() {
		return phraseDetails;
	}
}
