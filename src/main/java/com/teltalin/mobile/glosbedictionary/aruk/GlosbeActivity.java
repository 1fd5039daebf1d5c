/*
 * Main dictionary screen. It shows either a translations list or a phrase-details fragment in
 * R.id.dictionaryMainView, keeps the title set to the current dictionary, and offers settings,
 * feedback and language-flip menu actions. It registers with EventBusService in onCreate and
 * unregisters in onDestroy. Each bus event it handles only queues an empty message on a Handler,
 * and that Handler does the UI work later on the thread that created it. The fragment and toast
 * handlers check isDestroyed first, because a message queued before onDestroy can still be
 * dispatched after it.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.teltalin.mobile.glosbedictionary.aruk.events.DataProviderAvailabilityChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.DictionaryChangedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhraseDetailsEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.GetPhrasesListEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.InternetConnectionErrorEvent;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.PhraseDetailsFragment;
import com.teltalin.mobile.glosbedictionary.aruk.fragments.TranslationsListFragment;
import com.teltalin.mobile.glosbedictionary.aruk.model.PhraseDetails;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

public class GlosbeActivity extends SherlockFragmentActivity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * Tag used both when translationsListEventHandler adds the list fragment and when onCreate
	 * looks it up, so the two uses must stay equal or a recreated activity won't find the fragment
	 * it already added.
	 */
	private String TRANSLATIONS_LIST_FRAGMENT = "translationsListFragment";

	/**
	 * Tag used both when phraseDetailsEventHandler adds the details fragment and when onCreate and
	 * that handler look it up by tag.
	 */
	private String PHRASE_DETAILS_FRAGMENT = "phraseDetailsFragment";

	private AdView adView;
	
	private GestureDetectorCompat mDetector; 

	/**
	 * Set by onEvent(PhraseDetails) to the most recent details posted on the bus.
	 */
	private PhraseDetails lastPhraseDetails;
	
	/**
	 * Instance that phraseDetailsEventHandler puts into the main view; onCreate takes it from the
	 * layout by id, then from the fragment manager by tag, and creates it only if both fail.
	 */
	private PhraseDetailsFragment phraseDetailsFragment;

	private TranslationsListFragment translationsListFragment;

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getInstance().setContext(this);
	}
	
	/**
	 * Reset in onCreate and set in onDestroy; the Handlers read it to drop messages dispatched
	 * after the activity was torn down.
	 */
	private boolean isDestroyed = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    isDestroyed = false;
	    // Registering this early means events can queue Handler messages during onCreate, but
	    // those messages are dispatched only after onCreate returns, when the content view and
	    // fragments exist.
	    EventBusService.register(this);
	    InfrastructureUtil.init(this);
	    
	    
	    // setTheme has to run before setContentView for the theme to apply to the inflated layout.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	      setTheme(com.actionbarsherlock.R.style.Theme_Sherlock_Light_DarkActionBar);
	    }
	    
	    setContentView(R.layout.activity_glosbe);
	    
	    // A layout that declares the fragments statically yields them by id; otherwise both are
	    // null and the tag lookup below finds fragments kept by the fragment manager after
	    // recreation, or new ones are made.
	    phraseDetailsFragment = (PhraseDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.phraseDetailsFragment);
	    translationsListFragment = (TranslationsListFragment)getSupportFragmentManager().findFragmentById(R.id.translationsListFragment);
	    
	    if (phraseDetailsFragment == null && translationsListFragment == null) {
	    	phraseDetailsFragment = (PhraseDetailsFragment)getSupportFragmentManager().findFragmentByTag(PHRASE_DETAILS_FRAGMENT);
	    	translationsListFragment = (TranslationsListFragment)getSupportFragmentManager().findFragmentByTag(TRANSLATIONS_LIST_FRAGMENT);
	    	
	    	if (phraseDetailsFragment == null) {
	    		phraseDetailsFragment = new PhraseDetailsFragment();
	    	}
	    	
	    	if (translationsListFragment == null) {
	    		translationsListFragment = new TranslationsListFragment();
	    	}
	    	
	    	// Queues a request to show the list; the handler adds it only when it isn't already
	    	// added, so a restored list fragment isn't added a second time.
	    	translationsListEventHandler.sendEmptyMessage(0);
	    }
	    
	    updateLanguagesInTitle();
	    if (lastPhraseDetails != null) {
	    }
	    
	    // The ad view is taken out of its RelativeLayout parent, so adView still references it but
	    // it is no longer part of the displayed hierarchy.
	    adView = (AdView) findViewById(R.id.adView);
	    ((RelativeLayout) adView.getParent()).removeView(adView);
	    
	    // Gesture detection: this activity handles both the ordinary
        // and the double tap gestures
        mDetector = new GestureDetectorCompat(this,this);
        mDetector.setOnDoubleTapListener(this);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event){ 
	    // The detector's own result is ignored; the returned value comes from the superclass.
	    this.mDetector.onTouchEvent(event);
	    // Be sure to call the superclass implementation
	    return super.onTouchEvent(event);
	}
	
    private static final String DEBUG_TAG = "Gestures"; 

	@Override
	public boolean onDown(MotionEvent event) { 
	    Log.d(DEBUG_TAG,"onDown: " + event.toString()); 
	    return true;
	}

	/**
	 * Gesture callbacks only log under DEBUG_TAG; their return values don't reach onTouchEvent's
	 * result.
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, 
	        float velocityX, float velocityY) {
	    Log.d(DEBUG_TAG, "onFling: " + event1.toString() + event2.toString());
	    return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	    Log.d(DEBUG_TAG, "onLongPress: " + event.toString()); 
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	        float distanceY) {
	    Log.d(DEBUG_TAG, "onScroll: " + e1.toString() + e2.toString());
	    return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	    Log.d(DEBUG_TAG, "onShowPress: " + event.toString());
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
	    Log.d(DEBUG_TAG, "onSingleTapUp: " + event.toString());
	    return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
	    Log.d(DEBUG_TAG, "onDoubleTap: " + event.toString());
	    return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
	    Log.d(DEBUG_TAG, "onDoubleTapEvent: " + event.toString());
	    return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
	    Log.d(DEBUG_TAG, "onSingleTapConfirmed: " + event.toString());
	    return true;
	}
	  	
	
    @Override
    protected void onDestroy() {
	    super.onDestroy();
		EventBusService.unregister(this);
		// Unregistering stops new events, and the flag makes the Handlers ignore messages already
		// queued.
		isDestroyed = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getSupportMenuInflater().inflate(R.menu.glosbe, menu);
	    
	    new FrameLayout.LayoutParams(350, FrameLayout.LayoutParams.WRAP_CONTENT);
	    
	    // Each item is looked up and null-checked, so a menu resource without one of these ids
	    // still inflates; every listener returns true to mark the click handled.
	    MenuItem settingsItem = menu.findItem(R.id.action_settings);
	    if (settingsItem != null) {
	    	settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					Intent intent = new Intent(GlosbeActivity.this, SettingsActivity.class);
			        startActivity(intent);
			        return true;
				}
			});
	    }
	    
	    MenuItem feedbackItem = menu.findItem(R.id.action_feedback);
	    if (feedbackItem != null) {
	    	feedbackItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
				    // ACTION_SEND with the message/rfc822 type targets apps that accept mail; if
				    // starting the chooser throws ActivityNotFoundException, a short toast with
				    // feedback_no_email is shown instead.
				    Intent i = new Intent(Intent.ACTION_SEND);
				    i.setType("message/rfc822");
				    i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@dictionary.example"});
				    i.putExtra(Intent.EXTRA_SUBJECT, "[GlosbeMobile] Feedback");
				    try {
				        startActivity(Intent.createChooser(i, getResources().getString(R.string.feedback_send_mail)));
				    } catch (ActivityNotFoundException ex) {
				        Toast.makeText(GlosbeActivity.this, R.string.feedback_no_email, Toast.LENGTH_SHORT).show();
				    }
					return true;
				}
			});
	    }
	    
	    MenuItem flipLanguagesItem = menu.findItem(R.id.action_flip_languages);
	    if (flipLanguagesItem != null) {
	    	flipLanguagesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					InfrastructureUtil.flipLanguages();
					System.gc();
					return true;
				}
			});
	    }
	    
	    
	    return true;
	}
	

	/**
	 * Bus callbacks only queue an empty message, so fragment transactions, title changes and
	 * toasts run on the thread that created the Handlers, whichever thread delivered the event.
	 */
	public void onEvent(GetPhraseDetailsEvent e) {
		phraseDetailsEventHandler.sendEmptyMessage(0);
	}
	
	public void onEvent(GetPhrasesListEvent e) {
		translationsListEventHandler.sendEmptyMessage(0);
	}
	
	public void onEvent(DictionaryChangedEvent e) throws GlosbeException {
		handleDictionaryChanged.sendEmptyMessage(0);
	}
	
    /**
     * GlosbeService posts this on every provider reselection, including network changes, so the
     * title is refreshed then too.
     */
    public void onEvent(DataProviderAvailabilityChangedEvent e) {
		handleDictionaryChanged.sendEmptyMessage(0);
	}
	
	/**
	 * Overriding dispatchMessage runs this for every message regardless of any message callback;
	 * the message contents are never read.
	 */
	private final Handler handleDictionaryChanged = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
        	updateLanguagesInTitle();
        }
    };
    
    private final Handler phraseDetailsEventHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
        	if (isDestroyed) { return; }
        	Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.phraseDetailsFragment);
        	if (existingFragment == null) {
        		existingFragment = getSupportFragmentManager().findFragmentByTag(PHRASE_DETAILS_FRAGMENT);
        	}
            // Replacing only when no fragment is found or it isn't added keeps repeated events
            // from pushing duplicate back-stack entries. addToBackStack lets Back return to the
            // previous fragment, and commitAllowingStateLoss avoids the exception a plain commit
            // throws after onSaveInstanceState, at the cost of the transaction possibly not being
            // saved.
            if ( existingFragment == null || (existingFragment != null && !existingFragment.isAdded()) ) {
            	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	            transaction.replace(R.id.dictionaryMainView, phraseDetailsFragment, PHRASE_DETAILS_FRAGMENT);
	            transaction.addToBackStack(null);
	            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	            transaction.commitAllowingStateLoss();
            }
            
            if (lastPhraseDetails != null) {
            }
        }
    };
    
    private final Handler translationsListEventHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
        	if (isDestroyed) { return; }
        	Fragment existingFragment = getSupportFragmentManager().findFragmentById(R.id.translationsListFragment);
        	if (existingFragment == null) {
        		existingFragment = getSupportFragmentManager().findFragmentByTag(TRANSLATIONS_LIST_FRAGMENT);
        	}
        	// Same rule as the details handler: repeated list events add the fragment only once
        	// while it stays added.
        	if ( existingFragment == null || (existingFragment != null && !existingFragment.isAdded()) ) {
	            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	            transaction.replace(R.id.dictionaryMainView, translationsListFragment, TRANSLATIONS_LIST_FRAGMENT);
	            transaction.addToBackStack(null);
	            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	            transaction.commitAllowingStateLoss();
            }
        }
    };
    
    /**
     * Shows a long toast centred on screen; queued by onEvent(InternetConnectionErrorEvent).
     */
    private final Handler showInternetErrorToast = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
        	if (isDestroyed) { return; }
            Toast toast = Toast.makeText(GlosbeActivity.this, R.string.Internet_connection_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    };
    

	/**
	 * Called from onCreate and from the dictionary and provider events; the title text comes
	 * wholly from InfrastructureUtil.
	 */
	public void updateLanguagesInTitle() {
		setTitle(InfrastructureUtil.getCurrentDictionaryNameAndLocation());
	}

	/**
	 * Only stores the details; it touches no views, so it needs no Handler.
	 */
	public void onEvent(PhraseDetails phraseDetails) {
		if (phraseDetailsFragment != null) {
        }
		lastPhraseDetails = phraseDetails;
	}

	public void onEvent(InternetConnectionErrorEvent icee) {
		showInternetErrorToast.sendEmptyMessage(0);
	}

}
