/*
 * Serves dictionary lookups from one SQLCipher database file at a time, as a process-wide
 * singleton. initializeDatabase orders the language pair by code, finds the matching downloaded
 * DictionaryDescriptor, opens its file and picks the first DBAccessProvider that recognizes it.
 * Lookups then delegate to that provider with the shared db handle. The instance listens on the
 * event bus and reopens or closes the database when dictionaries are downloaded, changed or
 * removed, posting DictionariesStateChangedEvent so listeners can refresh. Only phrase details are
 * offered; translation memory and language listing throw.
 */
package com.teltalin.mobile.glosbedictionary.aruk.dataproviders;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.accessproviders.Version1DbAccessProvider;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.accessproviders.Version2DbAccessProvider;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesStateChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryDownloadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryRemovedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.OfflineDatabaseErrorEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.OutdatedDatabaseUsedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.DictionaryDescriptor;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.model.TranslationMemory;
import com.teltalin.mobile.glosbedictionary.aruk.util.DictionariesManager;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * DatabaseDataProvider;
 * Supports search on offline databases
 */
public class DatabaseDataProvider implements
        DataProvider
{

    /**
     * Null when no dictionary is loaded; isAvailable and getSupportsPhraseDetails look only at
     * this field.
     */
    private SQLiteDatabase db;

    /**
     * Stored in code order and set only after a successful open, so it can still hold an earlier
     * pair while db is null.
     */
    private Language dictionaryFromLang;

    private Language dictionaryDestLang;

    private DBAccessProvider currentAccessProvider;

    /**
     * Order matters: Version2 is probed before Version1, and the first whose supports returns true
     * is used.
     */
    private DBAccessProvider[] accessProviders = new DBAccessProvider[]
            { new Version2DbAccessProvider(), new Version1DbAccessProvider() };

    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed object.
     */
    private static volatile DatabaseDataProvider instance;

    private static Object mutex = new Object();

    /**
     * The first open attempt uses the languages currently selected in InfrastructureUtil, and the
     * instance registers for bus events only after that attempt.
     */
    private DatabaseDataProvider(Context context) throws GlosbeException
    {
        currentAccessProvider = null;
        initializeDatabase(InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage());
        EventBusService.register(this);
    }

    public static DatabaseDataProvider getInstance(Context context) throws GlosbeException
    {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads from both constructing it.
        if (instance == null)
        {
            synchronized (mutex)
            {
                if (instance == null)
                {
                    //context is not used
                    if (context == null)
                    {
                        throw new GlosbeException(
                                "Context can't be null when accessing database data provider for the first time");
                    }
                    instance = new DatabaseDataProvider(context);
                }
            }
        }

        return instance;
    }

    /**
     * Works only once an instance exists; on a first call it throws, because it passes a null
     * context.
     */
    public static DatabaseDataProvider getInstance() throws GlosbeException
    {
        return getInstance(null);
    }

    /**
     * The two languages are swapped when fromLang ranks after destLang by codeCompareTo, so A-B
     * and B-A share one file. Any earlier handle is closed before the search, so a failed or
     * missing lookup leaves db null.
     */
    public void initializeDatabase(Language fromLang, Language destLang) throws GlosbeException
    {
        //for offline db keep the pair ordered by code, so we can always have one lang. pair file
        if(fromLang.codeCompareTo(destLang)>0){
            Language temp = fromLang;
            fromLang = destLang;
            destLang = temp;
        }

        // If the same ordered pair is already open, nothing happens and no
        // DictionariesStateChangedEvent is posted, unlike every other path.
        if (db != null && fromLang.equals(dictionaryFromLang) && destLang.equals(dictionaryDestLang))
        {
            Log.i(DatabaseDataProvider.class.getName(), "Database for " + fromLang + "-" + destLang + " already opened");
            return;
        }
        if (db != null)
        {
            db.close();
            db = null;
        }

        DictionaryDescriptor foundDict = null;

        // The first descriptor wins whose isoA matches fromLang by ISO or by code and whose isoB
        // matches destLang the same way.
        for (DictionaryDescriptor dictionaryDescriptor : DictionariesManager.getInstance().getDictionaries())
        {
            if ((dictionaryDescriptor.getIsoA().equals(fromLang.getIso()) || dictionaryDescriptor.getIsoA().equals(
                    fromLang.getCode())) && (dictionaryDescriptor.getIsoB().equals(destLang.getIso()) || dictionaryDescriptor.getIsoB().equals(
                    destLang.getCode())))
            {
                foundDict = dictionaryDescriptor;
                break;
            }
        }

        // A matching descriptor in any state other than DOWNLOADED is treated as not found.
        if (foundDict != null && foundDict.getState() == DictionaryDescriptor.State.DOWNLOADED)
        {
            try
            {
                // The key is the descriptor's Base64 checksum, decoded and then run through
                // InfrastructureUtil's encoder; the numeric argument is handed to openDatabase as
                // its flags.
                db = SQLiteDatabase.openDatabase(foundDict.getPath().getAbsolutePath(),
                          InfrastructureUtil.getEncoder().decode(new String(Base64.decode(foundDict.getChecksum(), Base64.DEFAULT))),
                          null,
                          268435473);

                currentAccessProvider = null;
                for (final DBAccessProvider accessProvider : accessProviders)
                {
                    if (accessProvider.supports(db))
                    {
                        currentAccessProvider = accessProvider;
                        break;
                    }
                }

                // The exception thrown here is caught by the catch below, so an unrecognized
                // schema also deletes the file and posts OfflineDatabaseErrorEvent.
                if (currentAccessProvider == null)
                {
                    db.close();
                    db = null;
                    throw new GlosbeException("Can't find suitable access provider");
                }

                if (currentAccessProvider.isOutdated())
                {
                    EventBusService.post(new OutdatedDatabaseUsedEvent());
                }

                // checkRequestParams later compares requests against this recorded pair.
                dictionaryFromLang = fromLang;
                dictionaryDestLang = destLang;
                Log.i(DatabaseDataProvider.class.getName(), "Opened database for dictionary [" + fromLang + ", " + destLang + "]");
            }
            catch (Exception e)
            {
                // On any failure while opening or probing, the handle is closed and dropped and
                // the dictionary file is deleted. The stack trace goes to analytics and the error
                // reporter, and listeners are told which pair failed.
                if (db != null)
                    db.close();
                db = null;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw, true);
                e.printStackTrace(pw);
                foundDict.getPath().delete();
                EasyTracker.getTracker().sendException(
                        "Can't open dictionary file: " + foundDict.getPath().getAbsolutePath() + ", " + sw.toString(), e,
                        true);
                InfrastructureUtil.reportError("Can't open dictionary file: " + foundDict.getPath().getAbsolutePath(), e);
                EventBusService.post(new OfflineDatabaseErrorEvent(fromLang, destLang));
                Log.e("DatabaseDataProvider", "can't open dictionary file " + foundDict.getPath(), e);
            }
        }
        else
        {
            db = null;
            Log.w(DatabaseDataProvider.class.getName(), "Can't find database for dictionary [" + fromLang + ", " + destLang + "]");
        }
        // Posted after success, failure and not-found alike, so listeners can re-read isAvailable.
        EventBusService.post(new DictionariesStateChangedEvent());
    }

	@Override
	public PhraseDetails getPhraseDetails(String phrase, Language fromLang, Language destLang)
			throws GlosbeException
	{
        // Validation runs first, so a missing db or a different pair fails with a message. The
        // provider still receives the caller's original, unswapped order, because the swap inside
        // the check only touches local copies.
        checkRequestParams(fromLang,destLang,phrase);
		return currentAccessProvider.getPhraseDetails(db, phrase, fromLang, destLang);
	}
    
    /**
     * Download and change events both reopen the currently selected pair; if that pair is already
     * open, the call returns early.
     */
    public void onEvent(DictionaryDownloadedEvent e) throws GlosbeException
    {
        initializeDatabase(InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage());
    }

    public void onEvent(DictionaryChangedEvent e) throws GlosbeException
    {
        initializeDatabase(InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage());
    }

    /**
     * Closes only when the removed file is the open one; removing any other dictionary changes
     * nothing and posts no event.
     */
    public void onEvent(DictionaryRemovedEvent e) throws GlosbeException
    {
        if(db!=null && e.getPath().equals(db.getPath())){
            db.close();
            db = null;
            EventBusService.post(new DictionariesStateChangedEvent());
        }
    }

    /**
     * At most one message is built, because later checks are skipped once a message is set. The db
     * check is the exception: it always runs and overwrites any earlier message. For example, with
     * db null and a mismatched pair, the thrown message is the not-opened one.
     */
    private void checkRequestParams(Language fromLang, Language destLang, String phrase)
            throws GlosbeException
    {
        String message = null;
        if(fromLang == null || destLang == null || phrase == null){
            message = "Unknown request, requested values can't be null ["+fromLang+", "+destLang+", "+phrase+"]";
        }
        //again for offline dictionaries we want to support searching from both "sides" on same dictionary
        //so order the pair the same way as when the dictionary was opened
        if(message == null && fromLang.codeCompareTo(destLang)>0){
            Language temp = fromLang;
            fromLang = destLang;
            destLang = temp;
        }
        if (message == null && (!fromLang.equals(dictionaryFromLang) || !destLang.equals(dictionaryDestLang)))
        {
            message = "Requested different translation [" + fromLang + ", " + destLang + "] than actually loaded [" + dictionaryFromLang + ", "
                    + dictionaryDestLang + "]";
        }
        if (db == null)
        {
            message = "Offline database not opened/available for pair: [" + fromLang + ", " + destLang + "]";
        }

        if (message != null)
        {
            Log.e(DatabaseDataProvider.class.getName(), message);
            throw new GlosbeException(message);
        }
    }

    @Override
    public boolean getSupportsPhraseDetails()
    {
        return db != null;
    }

    @Override
    public boolean getSupportsGetTranslationMemory()
    {
        // Translation memory, language listing and phrase listing are all reported unsupported;
        // the first two throw if called anyway.
        return false;
    }

    @Override
    public boolean getSupportsGetPhrases()
    {
        return false;
    }
    
    @Override
    public TranslationMemory getTranslationMemory(String phrase,
            Language fromLang, Language toLang) throws GlosbeException
    {
        throw new GlosbeException("Method not supported");
    }

    @Override
    public boolean getSupportsGetLanguages()
    {
        return false;
    }


    @Override
    public List<Language> getLanguages(String pageKey, Language language) throws GlosbeException
    {
        throw new GlosbeException("Method not supported");
	}

    @Override
    public boolean isAvailable() {
        return db!=null;
    }

    @Override
    public Pair<List<String>, List<String>> getPhrases(String startKey, GetPhrasesFetchType fetchType, Language fromLang, Language destLang) throws GlosbeException {
        // Unlike getPhraseDetails, this skips checkRequestParams and passes the arguments straight
        // to the current provider along with the shared db.
        return currentAccessProvider.getPhrases(db, startKey, fetchType, fromLang, destLang);
    }
}
