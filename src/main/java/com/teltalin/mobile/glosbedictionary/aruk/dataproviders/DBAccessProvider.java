/*
 * Reads one schema version of an offline dictionary database; the open SQLiteDatabase is passed
 * into each call rather than held by the provider.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public interface DBAccessProvider
{
    public PhraseDetails getPhraseDetails(SQLiteDatabase db, String phrase, Language dictionaryFromLang, Language dictionaryDestLang) throws GlosbeException;

    public Pair<List<String>, List<String>> getPhrases(SQLiteDatabase db, String query, GetPhrasesFetchType type, Language dictionaryFromLang, Language dictionaryDestLang) throws GlosbeException;

    /**
     * DatabaseDataProvider tries its providers in order on a newly opened file and keeps the first
     * one that returns true here.
     */
    public boolean supports(SQLiteDatabase db);

    public int getVersion();

    /**
     * A true result makes DatabaseDataProvider post an OutdatedDatabaseUsedEvent after opening the
     * file.
     */
    public boolean isOutdated();
}
