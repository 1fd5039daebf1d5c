/*
 * Empty marker event posted when fetching remote dictionary information begins.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

public class FetchingDictionariesInfoEvent {
}
