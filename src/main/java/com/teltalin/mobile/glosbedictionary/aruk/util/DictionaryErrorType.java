/*
 * Kinds of download failure, each mapped to the string resource id of its user-facing message.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import com.teltalin.mobile.glosbedictionary.aruk.R;

public enum DictionaryErrorType {
	NO_SPACE_LEFT(R.string.Not_enough_disk_space), 
	CONNECTION_ERROR(R.string.Cant_contact_the_server), 
	UNKNOWN_ERROR(R.string.Error);

	public final int messageId;

	private DictionaryErrorType(int messageId) {
		this.messageId = messageId;
	}

}
