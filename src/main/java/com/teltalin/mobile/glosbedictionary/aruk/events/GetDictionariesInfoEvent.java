package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * Request to fetch the information about the offline dictionaries.
 */
public class GetDictionariesInfoEvent {
}
