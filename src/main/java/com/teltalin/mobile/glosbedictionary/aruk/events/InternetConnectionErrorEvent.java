package com.teltalin.mobile.glosbedictionary.aruk.events;

import java.io.IOException;

/**
 * A request to the server failed with the given error.
 */
public class InternetConnectionErrorEvent {
	private final IOException exception;

	public InternetConnectionErrorEvent(IOException exception) {
		this.exception = exception;
	}
}
