package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Offline dictionaries or the online/offline settings have changed, so the data provider should be chosen again.
 */
public class DictionariesStateChangedEvent {
}
