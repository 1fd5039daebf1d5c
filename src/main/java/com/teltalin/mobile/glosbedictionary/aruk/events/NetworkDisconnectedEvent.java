package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The device has lost its network connection.
 */
public class NetworkDisconnectedEvent {
}
