/*
 * Describes the lookups a dictionary source may offer. Each lookup is paired with a getSupports
 * flag that callers check before invoking it, and isAvailable says whether the source can be used
 * at all. Lookups take a phrase or key with a source and destination Language and report failure
 * through GlosbeException.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.TranslationMemory;

import java.util.List;

/**
 * Interface of supported operations on a dictionary
 */
public interface DataProvider
{
    /**
     * In the implementations shown, this is true only while a backing database is open.
     */
    public boolean isAvailable();

    public boolean getSupportsPhraseDetails();

    public PhraseDetails getPhraseDetails(final String phrase, final Language fromLang, final Language toLang) throws GlosbeException;

    public boolean getSupportsGetTranslationMemory();

    public TranslationMemory getTranslationMemory(final String phrase, final Language fromLang, final Language toLang) throws GlosbeException;

    public boolean getSupportsGetLanguages();

    public List<Language> getLanguages(final String pageKey, final Language language) throws GlosbeException;

    public boolean getSupportsGetPhrases();

    /**
     * The fetch type and languages are passed on unchanged to the implementation, which decides
     * what the two returned lists hold.
     */
    public Pair<List<String>, List<String>> getPhrases(final String startKey, final GetPhrasesFetchType fetchType, final Language fromLang, final Language destLang) throws GlosbeException;
}
