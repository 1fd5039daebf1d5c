package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The on-screen keyboard has been shown.
 */
public class OnScreenKeyboardShown {
}
