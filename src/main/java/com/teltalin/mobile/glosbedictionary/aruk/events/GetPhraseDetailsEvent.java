package com.teltalin.mobile.glosbedictionary.aruk.events;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeService;

/**
 * Request for the details of a phrase. A quiet request refreshes the data without moving the user
 * to the details page; the requested provider is null when the current one should be used.
 */
public class GetPhraseDetailsEvent extends NumberedEvent {
	private final String phrase;
	private final boolean quiet;
	private final GlosbeService.AvailableDataProviders requestedProvider;

	public GetPhraseDetailsEvent(String phrase) {
		this(phrase, false, null);
	}

	public GetPhraseDetailsEvent(String phrase, boolean quiet) {
		this(phrase, quiet, null);
	}

	public GetPhraseDetailsEvent(String phrase, GlosbeService.AvailableDataProviders requestedProvider) {
		this(phrase, false, requestedProvider);
	}

	private GetPhraseDetailsEvent(String phrase, boolean quiet, GlosbeService.AvailableDataProviders requestedProvider) {
		this.phrase = phrase;
		this.quiet = quiet;
		this.requestedProvider = requestedProvider;
	}

	public String getPhrase() {
		return phrase;
	}

	public boolean isQuiet() {
		return quiet;
	}

	public GlosbeService.AvailableDataProviders getRequestedProvider() {
		return requestedProvider;
	}
}
