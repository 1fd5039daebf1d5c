package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The device has connected to a network.
 */
public class NetworkConnectedEvent {
}
