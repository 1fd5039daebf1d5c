/*
 * Checked exception thrown by data-provider setup and queries; its constructors pass message and
 * cause straight to Exception.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

public class GlosbeException extends Exception {
	
	public GlosbeException() {}

	public GlosbeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public GlosbeException(String detailMessage) {
		super(detailMessage);
	}

	public GlosbeException(Throwable throwable) {
		super(throwable);
	}

}
