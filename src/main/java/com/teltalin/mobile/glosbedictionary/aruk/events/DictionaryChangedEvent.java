package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The selected language pair has changed.
 */
public class DictionaryChangedEvent {
}
