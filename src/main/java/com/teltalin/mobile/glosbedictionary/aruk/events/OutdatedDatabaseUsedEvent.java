package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * An offline dictionary in an old format is in use.
 */
public class OutdatedDatabaseUsedEvent {
}
