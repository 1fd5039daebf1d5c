package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * An offline dictionary has finished downloading.
 */
public class DictionaryDownloadedEvent {
}
