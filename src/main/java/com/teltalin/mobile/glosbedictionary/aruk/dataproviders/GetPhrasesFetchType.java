/*
 * Fetch mode passed unchanged from DataProvider.getPhrases to DBAccessProvider.getPhrases.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

public enum GetPhrasesFetchType {
    DEFAULT, BEFORE, AFTER;
}
