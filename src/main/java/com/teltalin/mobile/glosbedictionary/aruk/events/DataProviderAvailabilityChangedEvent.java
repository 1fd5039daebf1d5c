package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The set of available data providers has changed.
 */
public class DataProviderAvailabilityChangedEvent {
}
