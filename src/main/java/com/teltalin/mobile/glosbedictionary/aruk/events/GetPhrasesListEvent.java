package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Request for the list of phrases around a query. A quiet request refreshes the data without
 * moving the user to the list page.
 */
public class GetPhrasesListEvent extends NumberedEvent {
	private final String query;
	private final boolean quiet;

	public GetPhrasesListEvent(String query) {
		this(query, false);
	}

	public GetPhrasesListEvent(String query, boolean quiet) {
		this.query = query;
		this.quiet = quiet;
	}

	public String getQuery() {
		return query;
	}

	public boolean isQuiet() {
		return quiet;
	}
}
