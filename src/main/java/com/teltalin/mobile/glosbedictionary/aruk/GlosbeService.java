/*
 * Singleton that answers dictionary queries from the event bus using one active data provider.
 * getInstance creates it once. init builds the remote provider and the local database provider,
 * falling back to a DummyDataProvider if that fails, then picks the active one with
 * selectDataProvider and registers for events. Query handlers read the shared fields
 * availableDataProviders and dataProvider, post NoDataProviderAvailableEvent when the state is
 * NONE, and otherwise post their results as sticky events. Dictionary-state and network events
 * rerun selectDataProvider, which rewrites those two fields and always posts
 * DataProviderAvailabilityChangedEvent.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.DataProvider;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.GetPhrasesFetchType;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.DummyDataProvider;
import com.teltalin.mobile.glosbedictionary.aruk.dataproviders.GlosbeApiDataProvider;
import com.teltalin.mobile.glosbedictionary.aruk.events.DataProviderAvailabilityChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesStateChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetLanguagesEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhrasesListEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.LanguagesFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.LoadMorePhrasesEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.MorePhrasesLoadedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.NetworkConnectedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.NetworkDisconnectedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.NoDataProviderAvailableEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhrasesFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.model.Language;
import com.teltalin.mobile.glosbedictionary.aruk.model.Meaning;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseAndMeanings;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.LanguagesUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlosbeService {
	
	/**
	 * Which kind of provider is active; nameResource is the string resource shown for each value.
	 */
	public enum AvailableDataProviders {
		NONE(R.string.none),
		LOCAL(R.string.local),
		REMOTE(R.string.Internet);
		
		private final int nameResource;

		private AvailableDataProviders(int nameResource) {
			this.nameResource = nameResource;
		}

		public int getNameResource() {
			return nameResource;
		}
	}
	
	private static GlosbeService instance = null;
	
	private DataProvider localDataProvider;

	private DataProvider internetDataProvider;
	
	private DataProvider dataProvider;
	
	private AvailableDataProviders availableDataProviders = AvailableDataProviders.NONE;
	
	/**
	 * Translations order: an entry with null text goes after one with text. Otherwise votes
	 * decide, highest first (lhs 5 votes, rhs 2 gives -3, so lhs comes first). On equal votes, an
	 * entry with meanings precedes one without, then more meanings go first (3 against 1 gives 1 -
	 * 3 = -2). Equal meaning counts fall back to alphabetical text order.
	 */
	private Comparator<PhraseAndMeanings> orderByVoteComparator = new Comparator<PhraseAndMeanings>() {
		@Override
		public int compare(PhraseAndMeanings lhs, PhraseAndMeanings rhs) {
			Collection<Meaning> m1 = lhs.getMeanings();
			Collection<Meaning> m2 = rhs.getMeanings();
			
			String toPhrase1 = lhs.getText();
			String toPhrase2 = rhs.getText();
			
			boolean emptyMeaning1 = m1 == null || m1.isEmpty();
			boolean emptyMeaning2 = m2 == null || m2.isEmpty();
			
			int votesDifference = -(lhs.getVotes() - rhs.getVotes());
			
			if (toPhrase1 == null && toPhrase2 == null) {
				return votesDifference;
			}
			
			if (toPhrase1 == null && toPhrase2 != null) {
				return 1;
			} else if (toPhrase1 != null && toPhrase2 == null) {
				return -1;
			}
			
			if (votesDifference != 0) {
				return votesDifference;
			} else {
				if (emptyMeaning1 && !emptyMeaning2) {
					return 1;
				} else if (!emptyMeaning1 && emptyMeaning2) {
					return -1;
				}
				// This line is reached only when both sides have non-empty meanings or both have
				// empty ones, which count as the same size.
				if (emptyMeaning1 || m1.size() == m2.size()) {
					return toPhrase1.compareTo(toPhrase2);
				} else {
					return m2.size() - m1.size();
				}
			}
		}
	};

	private GlosbeService() {}
	
	/**
	 * Creation and init run under the class lock with the null check repeated inside, so threads
	 * racing on first use get one instance.
	 */
	public static GlosbeService getInstance() {
		if (GlosbeService.instance == null) {
			synchronized (GlosbeService.class) {
				if (GlosbeService.instance == null) {
					GlosbeService.instance = new GlosbeService();
					GlosbeService.instance.init();
				}
			}
		}
		
		return GlosbeService.instance;
	}

	/**
	 * selectDataProvider reads both provider fields, so both are built before it runs.
	 */
	private void init() {
		internetDataProvider = new GlosbeApiDataProvider();
		try {
			// If creating the database provider fails, the null-object provider stands in for it.
			localDataProvider = InfrastructureUtil.getDatabaseDataProvider();
		} catch (GlosbeException e) {
			localDataProvider = new DummyDataProvider();
			Log.e(GlosbeService.class.getName(), "Can't instantiate database data provider", e);
    		EasyTracker.getTracker().sendException("Can't initialize database data provider", e, true);
		}
		selectDataProvider();
		EventBusService.register(this);
	}
	
	public boolean hasLocalDataProvider() {
		// Based on getSupportsGetPhrases, not isAvailable as in isLocalDataProviderAvailable.
		return localDataProvider.getSupportsGetPhrases();
	}
	
	public boolean hasRemoteDataProvider() {
		return true;
	}

	/**
	 * Wraps the synchronous lookup; a null result from no provider or a provider error is still
	 * posted, along with the provider that was requested.
	 */
	public void onEventAsync(GetPhraseDetailsEvent e) {
		EventBusService.postSticky(new PhraseDetailsFetchedEvent(getPhraseDetailsSync(e.getPhrase(), e.getRequestedProvider()), e.getRequestedProvider()));
	}
	
	public PhraseDetails getPhraseDetailsSync(String phrase) {
		return getPhraseDetailsSync(phrase, null);
	}
	
	/**
	 * A requested REMOTE or LOCAL provider overrides the active one, while null or NONE uses the
	 * active one; nothing is looked up while the state is NONE, even when a provider is requested.
	 */
	public PhraseDetails getPhraseDetailsSync(String phrase, AvailableDataProviders requestedDataProvider) {
		try {
			if (availableDataProviders == AvailableDataProviders.NONE) {
				EventBusService.post(new NoDataProviderAvailableEvent());
			} else {
				DataProvider dataProviderToUse = dataProvider;
				if (requestedDataProvider != null) {
					if (requestedDataProvider == AvailableDataProviders.REMOTE) {
						dataProviderToUse = internetDataProvider;
					} else if (requestedDataProvider == AvailableDataProviders.LOCAL) {
						dataProviderToUse = localDataProvider;
					}
				}
				PhraseDetails phraseDetails = dataProviderToUse.getPhraseDetails(phrase, InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage());
				// group translations by translation phrase - we may have the same translation for different meanings
				Map<String, PhraseAndMeanings> groupedTranslations = new HashMap<String, PhraseAndMeanings>();
				List<PhraseAndMeanings> translations = new ArrayList<PhraseAndMeanings>();
				PhraseAndMeanings otherMeanings = null;
				// The first entry with a given text becomes the group and later entries with that
				// text add their meanings to it, so A(m1), B(m2), A(m3) become A(m1, m3) and
				// B(m2); that first entry from the provider is changed in place.
				for (PhraseAndMeanings pam : phraseDetails.getTranslations()) {
					PhraseAndMeanings grouped = groupedTranslations.get(pam.getText());
					if (grouped == null) {
						grouped = pam;
						groupedTranslations.put(pam.getText(), pam);
						// An entry whose text is null or the string "null" stays out of the sorted
						// list and is appended after sorting, so it ends the list.
						if (grouped.getText() == null || grouped.getText().equals("null")) {
							grouped.setText(null);
							otherMeanings = grouped;
						} else {
							translations.add(grouped);
						}
					} else {
						for (Meaning m : pam.getMeanings()) {
							grouped.addMeaning(m);
						}
					}
				}
				Collections.sort(translations, orderByVoteComparator);
				if (otherMeanings != null) {
					translations.add(otherMeanings);
				}
				phraseDetails.setTranslations(translations);
				
				return phraseDetails;
			}
		} catch (GlosbeException e) {
			Log.e(GlosbeService.class.getSimpleName(), "Can't access data provider", e);
		}
		// Reached when the state is NONE or a GlosbeException was logged.
		return null;
	}
	
	public void onEventAsync(GetLanguagesEvent e) {
		try {
			if (availableDataProviders == AvailableDataProviders.NONE) {
				EventBusService.post(new NoDataProviderAvailableEvent());
			} else {
				// Languages always come from the internet provider even when the local one is
				// active, yet the request is still refused while the state is NONE.
				List<Language> languages = internetDataProvider.getLanguages(e.getQuery(), LanguagesUtils.getInstance().getApplicationLanguage());
				Collections.sort(languages);
				EventBusService.postSticky(new LanguagesFetchedEvent(languages));
			}
		} catch (GlosbeException e1) {
			Log.e(GlosbeService.class.getSimpleName(), "Can't access data provider", e1);
		}
	}

	public void onEventAsync(GetPhrasesListEvent e) {
		try {
			if (availableDataProviders == AvailableDataProviders.NONE) {
				EventBusService.post(new NoDataProviderAvailableEvent());
			} else {
				EventBusService.postSticky(new PhrasesFetchedEvent(dataProvider.getPhrases(e.getQuery(), GetPhrasesFetchType.DEFAULT, InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage())));
			}
		} catch (GlosbeException e1) {
			Log.e(GlosbeService.class.getSimpleName(), "Can't access data provider", e1);
    		EasyTracker.getTracker().sendException("Can't access data provider", e1, false);
		}
	}

	public void onEventAsync(LoadMorePhrasesEvent e) {
		try {
			if (availableDataProviders == AvailableDataProviders.NONE) {
				EventBusService.post(new NoDataProviderAvailableEvent());
			} else {
				// The direction flag picks AFTER or BEFORE and is copied into the result along
				// with the phrase, so the receiver knows where the new words belong.
				EventBusService.postSticky(new MorePhrasesLoadedEvent(e.wordsAfterPhrase, e.phrase, dataProvider.getPhrases(e.phrase, e.wordsAfterPhrase ? GetPhrasesFetchType.AFTER : GetPhrasesFetchType.BEFORE, InfrastructureUtil.getFromLanguage(), InfrastructureUtil.getDestLanguage())));
			}
		} catch (GlosbeException e1) {
			Log.e(GlosbeService.class.getSimpleName(), "Can't access data provider", e1);
    		EasyTracker.getTracker().sendException("Can't access data provider", e1, false);
		}
	}

	/**
	 * Dictionary-state and network events only trigger a new provider selection.
	 */
	public void onEventAsync(DictionariesStateChangedEvent e) {
		selectDataProvider();
	}
	
	public void onEventAsync(NetworkConnectedEvent ev) {
		selectDataProvider();
	}
	
	public void onEventAsync(NetworkDisconnectedEvent ev) {
		selectDataProvider();
	}

	/**
	 * Local wins when both providers are available and enabled. In the NONE case dataProvider
	 * keeps its last value, but every query method checks availableDataProviders first and never
	 * reaches it.
	 */
	private void selectDataProvider() {
		if (localDataProvider.isAvailable() && InfrastructureUtil.isOfflineDictionaryEnabled()) {
			Log.i("GlosbeService", "Using local data provider");
			dataProvider = localDataProvider;
			availableDataProviders = AvailableDataProviders.LOCAL;
		} else if (internetDataProvider.isAvailable() && InfrastructureUtil.isOnlineDictionaryEnabled()) {
			Log.i("GlosbeService", "Using remote data provider");
			dataProvider = internetDataProvider;
			availableDataProviders = AvailableDataProviders.REMOTE;
		} else {
			Log.w("GlosbeService", "No data provider is available");
			availableDataProviders = AvailableDataProviders.NONE;
		}
		// Posted on every run, even when the choice is unchanged; GlosbeActivity refreshes its
		// title on it.
		EventBusService.post(new DataProviderAvailabilityChangedEvent());
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		EventBusService.unregister(this);
	}

	public AvailableDataProviders getAvailableDataProviders() {
		return availableDataProviders;
	}

	/**
	 * Changes only the state flag, not dataProvider, so setting LOCAL or REMOTE here doesn't
	 * switch which provider serves queries; the next selectDataProvider run overwrites it.
	 */
	public void setAvailableDataProviders(AvailableDataProviders availableDataProviders) {
		this.availableDataProviders = availableDataProviders;
	}

	/**
	 * Reports the local provider's isAvailable regardless of
	 * InfrastructureUtil.isOfflineDictionaryEnabled.
	 */
	public boolean isLocalDataProviderAvailable() {
		return localDataProvider.isAvailable();
	}

}
