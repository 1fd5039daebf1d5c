/*
 * Implements DataProvider with no backing data. Every capability check returns false, and every
 * lookup returns null rather than throwing, so callers must rely on the getSupports flags or null
 * checks.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.TranslationMemory;

import java.util.List;

public class DummyDataProvider implements DataProvider {
    @Override
    public boolean isAvailable() {
        // The source is always unavailable, so it never offers to serve lookups.
        return false;
    }

    @Override
    public boolean getSupportsPhraseDetails() {
        return false;
    }

    @Override
    public PhraseDetails getPhraseDetails(String phrase, Language fromLang, Language toLang) throws GlosbeException {
        // Returns null instead of throwing, unlike DatabaseDataProvider's unsupported methods, so
        // a caller that skips getSupportsPhraseDetails gets no error, only a null result.
        return null;
    }

    @Override
    public boolean getSupportsGetTranslationMemory() {
        return false;
    }

    @Override
    public TranslationMemory getTranslationMemory(String phrase, Language fromLang, Language toLang) throws GlosbeException {
        return null;
    }

    @Override
    public boolean getSupportsGetLanguages() {
        return false;
    }

    @Override
    public List<Language> getLanguages(String pageKey, Language language) throws GlosbeException {
        return null;
    }

    @Override
    public boolean getSupportsGetPhrases() {
        return false;
    }

    @Override
    public Pair<List<String>, List<String>> getPhrases(String startKey, GetPhrasesFetchType fetchType, Language dictionaryFromLang, Language dictionaryDestLang) throws GlosbeException {
        return null;
    }
}
