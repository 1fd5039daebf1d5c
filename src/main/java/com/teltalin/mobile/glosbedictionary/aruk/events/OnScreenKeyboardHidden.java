package com.teltalin.mobile.glosbedictionary.aruk.events;

/**
 * The on-screen keyboard has been hidden.
 */
public class OnScreenKeyboardHidden {
}
