package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The list of offline dictionaries has changed.
 */
public class DictionariesChangedEvent {
}
