/*
 * Hosts the app's main screen: a ViewPager whose pages are chosen from sticky events on the event
 * bus, a search box fragment, an ad banner and the action-bar menu. A search, a shared text or a
 * list selection posts sticky GetPhrasesListEvent or GetPhraseDetailsEvent requests; the handlers
 * here call notifyDataSetChanged, whose init re-reads those sticky events to rebuild the pages,
 * then move the pager. A layout listener estimates whether the soft keyboard is open from view
 * heights, and the keyboard events it posts come back to toggle the ad. Menu items switch the data
 * source, flip languages, open settings, feedback or the keyboard picker, and data-source events
 * refresh the title and the menu items. Errors reported on the bus are shown as toasts or
 * croutons.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.teltalin.mobile.glosbedictionary.aruk.events.DataProviderAvailabilityChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionariesStateChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhrasesListEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.InternetConnectionErrorEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.NoDataProviderAvailableEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.OfflineDatabaseErrorEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.OnScreenKeyboardHidden;
import com.teltalin.mobile.glosbedictionary.aruk.events.OnScreenKeyboardShown;
import com.teltalin.mobile.glosbedictionary.aruk.events.OutdatedDatabaseUsedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseDetailsFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhraseImageClickedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.PhrasesFetchedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.TranslationsListItemSelectedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.HomeScreenFragment;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.PhraseDetailsFragment;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.PhraseImagesFragment;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.SearchBoxFragment;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.TranslationsListFragment;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.TwoPanelListDetailsFragment;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadErrorNotEnoughSpace;
import com.teltalin.mobile.glosbedictionary.aruk.util.download.DownloadService2;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.apache.commons.lang.StringUtils;

public class MainGlosbeDictionaryActivity 
			extends BaseEventBusAwareFragmentActivity {
	
	/**
	 * Root of the layout; it carries the global layout listener and is the view handed to
	 * hideSoftKeyboard.
	 */
	private RelativeLayout mainActivityLayout;
	private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private SearchBoxFragment searchBoxFragment;
	private AdView adView;
	private PagerTitleStrip pagerTitleStrip;
	/**
	 * Looked up from the same id as mainActivityLayout; its height compared with the root view's
	 * height gives the keyboard estimate.
	 */
	private ViewGroup container;
	/**
	 * Null until onCreateOptionsMenu runs; updateForceDictionaryOnOfflineMenuItemsVisibility
	 * returns early while either of these is null.
	 */
	private MenuItem switchToOfflineItem;
	private MenuItem switchToOnlineItem;
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(getApplication());
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, ahead of the adapter and title code below, which query InfrastructureUtil.
        InfrastructureUtil.init(this);
        // The theme is set before setContentView so the views inflate with it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light_DarkActionBar);
		}
       
        setContentView(R.layout.activity_sample_view_pager);
        
        mainActivityLayout = (RelativeLayout) findViewById(R.id.main_activity_layout);
        
        pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        mPager = (ViewPager) findViewById(R.id.pager);
        
        // The adapter constructor already runs init, so if a query is on the bus as a sticky event
        // the pager starts with its list and details pages.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        
        container = (ViewGroup)findViewById(R.id.main_activity_layout);
        adView = (AdView) findViewById(R.id.adView);
        
        // - Initialize an instance of the searchfragment -
        searchBoxFragment = 
        		(SearchBoxFragment) getSupportFragmentManager()
        		.findFragmentById(R.id.searchFragment);
        
        // Fires on every layout pass and posts a shown or hidden event each time, not only on a
        // change; e.g. root 1280 px and container 700 px give 580 > 200, so OnScreenKeyboardShown.
        mainActivityLayout.getViewTreeObserver().addOnGlobalLayoutListener(
        		new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int heightDiff = container.getRootView().getHeight() 
						- container.getHeight();
				if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
					EventBusService.post(new OnScreenKeyboardShown());
				} else {
					EventBusService.post(new OnScreenKeyboardHidden());
				}
			}   		
        });
        
        // Only selection matters: the title strip is re-evaluated with null details, so it falls
        // back to the latest sticky event.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				updatePagerTitleStripVisibility(position, null);
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			public void onPageScrollStateChanged(int arg0) {}
		});
        updateLanguagesInTitle();
        
        DownloadService2.ping();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Get intent, action and type
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final String type = intent.getType();
    	final String textToTranslate = 
    			intent.getStringExtra(Intent.EXTRA_TEXT);
    	
		// Only text shared through SEND or SEND_MULTIPLE with a non-blank EXTRA_TEXT starts a
		// lookup. Both events are sticky, so fragments created later still see the query. The text
		// is then taken off the intent, so a later resume doesn't look it up again.
		if (
			(
					Intent.ACTION_SEND.equals(action) || 
					Intent.ACTION_SEND_MULTIPLE.equals(action)
			)
			&& type != null
			&& type.startsWith("text")
			&& StringUtils.isNotBlank(textToTranslate))
		{
			EventBusService.postSticky(new GetPhrasesListEvent(textToTranslate));
			EventBusService.postSticky(new GetPhraseDetailsEvent(textToTranslate));
			intent.removeExtra(Intent.EXTRA_TEXT);
		}
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// onResume follows onNewIntent, so storing the new intent makes the share check there read
    	// the text just received rather than the one that started the activity.
    	setIntent(intent);
    }
    
    /**
     * The strip is hidden first and shown only for the details or images pages (index 2 and up),
     * on a screen that is not large, when the details hold at least one image.
     */
    private void updatePagerTitleStripVisibility(int position,
    		PhraseDetails phraseDetails) {
    	pagerTitleStrip.setVisibility(View.GONE);
		if (position > 1) {
			if (phraseDetails == null) {
				// If the latest of the two sticky types is a still-pending GetPhraseDetailsEvent,
				// no details are read and the strip stays hidden until details are fetched.
				Object lastEvent = EventBusService
						.getLatestStickyEventForTypes(
								PhraseDetailsFetchedEvent.class, 
								GetPhraseDetailsEvent.class
								);
				if (lastEvent != null &&
					lastEvent.getClass() == PhraseDetailsFetchedEvent.class) {
					phraseDetails = (
						(PhraseDetailsFetchedEvent)lastEvent)
							.getPhraseDetails();
				}
			}
			if (phraseDetails != null &&
				phraseDetails.getImages() != null &&
				!phraseDetails.getImages().isEmpty()) { 
				if (!InfrastructureUtil.isScreenLarge()) {
					pagerTitleStrip.setVisibility(View.VISIBLE);
				}
			} 
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Drops croutons queued for this activity so none are left pending once it is destroyed.
    	Crouton.clearCroutonsForActivity( this );
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// hide virtual keyboard on touch outside the input view
		if (!searchBoxFragment.isEventInsideEditText(ev)) {
			// Runs for every touch outside the edit text, moves included; the event is still
			// dispatched normally below.
			InfrastructureUtil.hideSoftKeyboard(mainActivityLayout);
		}
		return super.dispatchTouchEvent(ev);
	}
    
    @Override
    public void onBackPressed() {
    	// Page 0 is always the home screen, so only there does Back leave the activity.
    	if (mPager.getCurrentItem() == 0) {
    		// If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.menu.glosbe, menu);
	    
	    // Kept in fields so later dictionary events can toggle their visibility.
	    switchToOnlineItem = menu.findItem(R.id.action_switch_to_online);
	    switchToOfflineItem = menu.findItem(R.id.action_switch_to_offline);
	    switchToOnlineItem.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Returning true marks the click as consumed.
						InfrastructureUtil.forceOnlineDictionary();
						return true;
					}
		});
	    switchToOfflineItem.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						InfrastructureUtil.forceOfflineDictionary();
						return true;
					}
		});
	    // Sets the initial state now that both items exist.
	    updateForceDictionaryOnOfflineMenuItemsVisibility();
	    MenuItem settingsItem = 
				menu.findItem(R.id.action_settings);
		// A missing item only skips its listener; the same null check guards the other optional
		// items below.
		if (settingsItem != null) {
			settingsItem.setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
		                	Intent intent = new Intent(
		                			MainGlosbeDictionaryActivity.this, 
		                			SettingsActivity.class
		                			);	
							startActivity(intent);
							return true;
						}
			});
		}

	    MenuItem feedbackMenuItem = menu.findItem(R.id.action_feedback);
	    if (feedbackMenuItem != null) {
	    	feedbackMenuItem.setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Builds an email intent with the message/rfc822 type and opens a
							// chooser; with no app to handle it a short toast is shown instead.
							Intent i = new Intent(Intent.ACTION_SEND);  
						    i.setType("message/rfc822") ;
						    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@dictionary.example"});
						    i.putExtra(Intent.EXTRA_SUBJECT, "[GlosbeMobile] Feedback ar-uk") ;
						    try {  
						        startActivity(Intent.createChooser(i, getResources().getString(R.string.feedback_send_mail)  ));
						    } catch (ActivityNotFoundException ex) {  
						        Toast.makeText(MainGlosbeDictionaryActivity.this, R.string.feedback_no_email, Toast.LENGTH_SHORT).show();
						    } catch (NullPointerException npe) {
								// The NullPointerException is sent to analytics as non-fatal
								// (false) and the click still counts as handled.
								EasyTracker.getTracker().sendException("NPE when trying to send feedback message", npe, false);
							}
							return true;
						}
					});
	    }
	    MenuItem flipLanguagesMenuItem = 
	    		menu.findItem(R.id.action_flip_languages);
	    if (flipLanguagesMenuItem != null) {
	    	flipLanguagesMenuItem.setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							InfrastructureUtil.flipLanguages();
							// make sure gc is triggered now
							System.gc();
							return true;
						}
					});
	    }
	    MenuItem changeKeyBoardlayout = 
	    		menu.findItem(R.id.action_change_keyboard);
	    if (changeKeyBoardlayout != null) {
	    	changeKeyBoardlayout.setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							// Opens the system picker so the user can change the keyboard or its
							// layout.
							InputMethodManager imeManager = 
									(InputMethodManager) 
									getSystemService(
											Context.INPUT_METHOD_SERVICE
											);
							imeManager.showInputMethodPicker();
							return true;
						}
					});
	    }
	    // True makes the inflated menu display.
	    return true;
	}
	
	/**
	 * The second check runs after the first and overrides it: local data available with offline
	 * disabled shows "switch to offline", but if the local database is in use or online is
	 * disabled, "switch to online" is shown instead. When neither holds, the items keep their
	 * current visibility.
	 */
	private void updateForceDictionaryOnOfflineMenuItemsVisibility() {
		// return if nothing to do
		if (switchToOfflineItem == null || switchToOnlineItem == null) {
			return;
		}
		if (GlosbeService.getInstance().isLocalDataProviderAvailable() &&
			!InfrastructureUtil.isOfflineDictionaryEnabled()
			) {
			switchToOfflineItem.setVisible(true);
			switchToOnlineItem.setVisible(false);
		}
		if (InfrastructureUtil.isUsingLocalDatabase() ||
			!InfrastructureUtil.isOnlineDictionaryEnabled()
				) {
			switchToOfflineItem.setVisible(false);
			switchToOnlineItem.setVisible(true);
		}
	}
	
	/**
	 * Re-evaluated whenever the dictionaries' state changes.
	 */
	public void onEventMainThread(DictionariesStateChangedEvent e) {
		updateForceDictionaryOnOfflineMenuItemsVisibility();
	}
	
	/**
	 * Both data-source events refresh the title and then reload the last queries against the new
	 * source.
	 */
	public void onEventMainThread(DictionaryChangedEvent e) 
			throws GlosbeException {
		updateLanguagesInTitle();
		updateDisplayedDataForNewDictionary();
	}
	
	public void onEventMainThread(DataProviderAvailabilityChangedEvent e) {
		updateLanguagesInTitle();
		updateDisplayedDataForNewDictionary();
	}
	
	/**
	 * The title is the dictionary name; the subtitle is the app name followed by the location in
	 * parentheses, e.g. "App (X)" for location X.
	 */
	public void updateLanguagesInTitle() {
		setTitle(InfrastructureUtil.getCurrentDictionaryName());
		String appName = 
				getResources().getString(R.string.app_name);
		String currentDictionaryLocation = 
				InfrastructureUtil.getCurrentDictionaryLocation();
		getSupportActionBar().setSubtitle(appName + " (" + currentDictionaryLocation + ")");
	}
    
    /**
     * Runs on the posting thread; it only turns the selection into a sticky details request, which
     * the main-thread handler below then acts on.
     */
    public void onEvent(TranslationsListItemSelectedEvent event) {
    	EventBusService.postSticky(new GetPhraseDetailsEvent(
    			event.getPhrase()));
    }
    
    /**
     * The pages are rebuilt first so page 2 exists before it is selected. Large screens show
     * details inside the two-panel page, so they don't navigate, nor do quiet requests.
     */
    public void onEventMainThread(GetPhraseDetailsEvent event) {
    	if (mPager != null) {
    		mPager.getAdapter().notifyDataSetChanged();
    	}
    	if (!InfrastructureUtil.isScreenLarge() && !event.isQuiet()) {
	       	// navigate to phrase details
	    	mPager.setCurrentItem(2);
    	}
    }
    
    /**
     * A quiet request neither rebuilds the pages nor moves off the current page; otherwise the
     * pager goes to the list page at index 1.
     */
    public void onEventMainThread(GetPhrasesListEvent e) {
    	if (mPager != null && !e.isQuiet()) {
    		mPager.getAdapter().notifyDataSetChanged();
    		mPager.setCurrentItem(1);
    	}
    }
    
    public void onEventMainThread(PhraseDetailsFetchedEvent e) {
    	if (mPager != null) {
    		// Rebuild first so the images page exists before the title strip is evaluated for
    		// the current page.
    		mPager.getAdapter().notifyDataSetChanged();
    		updatePagerTitleStripVisibility(mPager.getCurrentItem(), e.getPhraseDetails());
    	}
	}
    
    /**
     * Only on large screens: the first phrase of the result's second element is requested at once
     * so the details panel isn't empty. An empty list posts nothing.
     */
    public void onEventMainThread(PhrasesFetchedEvent e) {
    	if (mPager != null && InfrastructureUtil.isScreenLarge() && 
    			!e.getPhrases().second.isEmpty() ){
			EventBusService.postSticky(new GetPhraseDetailsEvent(
					e.getPhrases().second.get(0)));
		}
	}
    
    /**
     * The images page at index 3 exists only when the adapter has four pages, hence the count
     * check.
     */
    public void onEventMainThread(PhraseImageClickedEvent e) {
    	if (!InfrastructureUtil.isScreenLarge() && 
    		mPager != null &&
    		mPager.getAdapter() != null &&
    		mPager.getAdapter().getCount() > 3 ) {
    		mPager.setCurrentItem(3);
    	}
    }
    
    /**
     * A long toast in the screen centre; the same style is used for the outdated-database notice
     * below.
     */
    public void onEventMainThread(InternetConnectionErrorEvent icee) {
		Toast toast = Toast.makeText(this, R.string.Internet_connection_error, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
    
    public void onEventMainThread(OutdatedDatabaseUsedEvent odue) {
		Toast toast = Toast.makeText(this, R.string.New_dictionary_version_available, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
    
    /**
     * Both keyboard events recompute the ad visibility from current heights instead of trusting
     * the event type.
     */
    public void onEventMainThread(OnScreenKeyboardShown osks) {
    	updateAdVisibility();
    }
    
    public void onEventMainThread(OnScreenKeyboardHidden oskh) {
    	updateAdVisibility();
    }
 
    /**
     * The stored sticky requests are re-posted as plain, non-sticky events with a second argument
     * of true, so fragments reload the same phrase and query for the new source while the sticky
     * events stay as they were.
     */
    private void updateDisplayedDataForNewDictionary() {
    	GetPhraseDetailsEvent lastGetPhraseDetailsEvent =
    			EventBusService.getEventSticky(GetPhraseDetailsEvent.class);
    	GetPhrasesListEvent lastGetPhrasesEvent =
    			EventBusService.getEventSticky(GetPhrasesListEvent.class);
    	if (lastGetPhraseDetailsEvent != null) {
	    	EventBusService.post(
	    			new GetPhraseDetailsEvent(
	    					lastGetPhraseDetailsEvent.getPhrase(), true));
    	}
    	if (lastGetPhrasesEvent != null) {
	    	EventBusService.post(
	    			new GetPhrasesListEvent(lastGetPhrasesEvent.getQuery(), true));
    	}
    }
    
    /**
     * The action bar height is subtracted before the 100 px test; e.g. root 1280, container 1100
     * and bar 96 give 84, so the ad stays visible.
     */
    private void updateAdVisibility() {
    	 if (adView != null) {
    		int heightDiff = container.getRootView().getHeight() 
						- container.getHeight();
			heightDiff -= getSupportActionBar().getHeight();
			if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
				adView.setVisibility(View.GONE);
			} else {
				adView.setVisibility(View.VISIBLE);
			}
		 }
    }
    
    /**
     * Pages are built in init from the sticky events on the bus; each rebuild creates new fragment
     * instances.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    	
        /**
         * Maps page index to the fragment built by the last init; getItem only reads it.
         */
        private SparseArray<Fragment> items;
        private int count;
        
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            init();
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }
        
        /**
         * Titles exist only for pages 2 and up, and only when fetched details hold images;
         * otherwise null, matching when the title strip is shown.
         */
        @Override
        public CharSequence getPageTitle(int position) {
        	String title = null;
        	if (position >= 2) {
		    	Object lastEvent = EventBusService.
				getLatestStickyEventForTypes(
						PhraseDetailsFetchedEvent.class, 
						GetPhraseDetailsEvent.class
						);
		    	if (lastEvent != null &&
		    		lastEvent.getClass() == PhraseDetailsFetchedEvent.class) {
		    		PhraseDetails phraseDetails = ((PhraseDetailsFetchedEvent)lastEvent).getPhraseDetails();
		    		if (phraseDetails != null && 
		    			phraseDetails.getImages() != null &&
		    			!phraseDetails.getImages().isEmpty()) {
		    			if (position == 2) {
		    				title = InfrastructureUtil.getLocalizedString(R.string.Details);
		    			} else {
		    				title = InfrastructureUtil.getLocalizedString(R.string.Images);
		    			}
		    		}
		    	}
        	}
        	return title;
        }
        
        @Override
        public int getCount() {
            return count;
        }
        
        /**
         * init runs before the superclass call so the count and items the pager then reads already
         * match the current sticky state.
         */
        @Override
        public void notifyDataSetChanged() {
        	init();
        	super.notifyDataSetChanged();
        }
        
        /**
         * Page sets: large screens get home, plus the two-panel page once a list is requested.
         * Other screens get home (1), home and list (2), then with a details request home, list
         * and details (3), plus images (4) when fetched details have images. E.g. details
         * requested but not yet fetched gives 3.
         */
        private void init() {	
        	// we display details or list
        	boolean phraseDetailsRequested = false;
        	boolean translationListRequested = false;
        	PhraseDetails phraseDetails = null;
        	
        	Object lastGetListEvent = EventBusService
        			.getEventSticky(GetPhrasesListEvent.class);
        	if (lastGetListEvent != null ) {
        		translationListRequested = true;
        	}
        	Object lastEvent = EventBusService
			.getLatestStickyEventForTypes(
					PhraseDetailsFetchedEvent.class, 
					GetPhraseDetailsEvent.class
					);
        	if (lastEvent != null) {
        		phraseDetailsRequested = true;
        		if (lastEvent.getClass() == PhraseDetailsFetchedEvent.class) {
        			phraseDetails = ((PhraseDetailsFetchedEvent)lastEvent).getPhraseDetails();
        		}
        	}
    		items = new SparseArray<Fragment>();
    		if (InfrastructureUtil.isScreenLarge()) {
    			if (!translationListRequested) {
    				count = 1;
    				items.put(0, new HomeScreenFragment());
    			} else {
    				count = 2;
    	        	items.put(0, new HomeScreenFragment());
    				items.put(1, new TwoPanelListDetailsFragment());
    			}
    		} else {
    			if (!translationListRequested) {
    				count = 1;
    	        	items.put(0, new HomeScreenFragment());
    			} else if (!phraseDetailsRequested) {
    				count = 2;
    	        	items.put(0, new HomeScreenFragment());
    				items.put(1, new TranslationsListFragment());
    			} else if (phraseDetails != null && 
    				!phraseDetails.getImages().isEmpty()) {
    				count = 4;
    				items.put(0, new HomeScreenFragment());
                	items.put(1, new TranslationsListFragment());
                	items.put(2, new PhraseDetailsFragment());
                	items.put(3, new PhraseImagesFragment());
    			} else {
    				count = 3;
    				items.put(0, new HomeScreenFragment());
                	items.put(1, new TranslationsListFragment());
                	items.put(2, new PhraseDetailsFragment());
    			}
    		}
        }
    }
    
	/**
	 * Alert croutons report a missing data source, an unreadable offline dictionary, or a download
	 * stopped for lack of disk space.
	 */
	public void onEventMainThread(NoDataProviderAvailableEvent ndpae) {
		Crouton.makeText( this, R.string.No_data_source_available_connect_or_download, Style.ALERT ).show();
	}
	
	public void onEventMainThread(OfflineDatabaseErrorEvent event) {
		Crouton.makeText(this, R.string.Cant_open_offline_dictionary_please_dowload_once_again, Style.ALERT).show();
	}
	
	public void onEventMainThread(DownloadErrorNotEnoughSpace e)  {
		Crouton.makeText(this, R.string.Not_enough_disk_space, Style.ALERT).show();
	}
}
