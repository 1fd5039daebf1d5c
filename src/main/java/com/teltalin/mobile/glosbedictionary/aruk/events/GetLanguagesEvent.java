package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Request for the languages matching a query.
 */
public class GetLanguagesEvent {
	private final String query;

	public GetLanguagesEvent(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}
}
