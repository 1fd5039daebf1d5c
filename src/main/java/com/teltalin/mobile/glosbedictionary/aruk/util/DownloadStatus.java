/*
 * Names four download stages: started, in progress, failed with an error, finished.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

public enum DownloadStatus {
	STARTED, IN_PROGRESS, ERROR, FINISHED
}
