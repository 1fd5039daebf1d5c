package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * A request could not be served because no data provider is available.
 */
public class NoDataProviderAvailableEvent {
}
