/*
 * Keeps a screen subscribed to the shared event bus and tracked as the current context in
 * InfrastructureUtil, with the same steps as BaseEventBusAwareActivity.
 */
package com.teltalin.mobile.glosbedictionary.aruk;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

/**
 * Same lifecycle as BaseEventBusAwareActivity: on the event bus from onCreate to onDestroy,
 * current context set as it is created, started and resumed.
 */
public class BaseEventBusAwareFragmentActivity extends SherlockFragmentActivity {
	/**
	 * Guards against registering twice on the bus and against unregistering when not registered.
	 */
	private boolean isRegistered = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegistered) {
			EventBusService.unregister(this);
			isRegistered = false;
		}
		// Only resets the context while it still points to this screen, so a screen that set
		// itself later keeps it.
		if (InfrastructureUtil.getCurrentContext() == this)
			InfrastructureUtil.setCurrentContext(InfrastructureUtil.getContext());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!isRegistered) {
			EventBusService.register(this);
			isRegistered = true;
		}
		// Set again in onStart and onResume, so a screen that comes back to the front becomes
		// current once more.
		InfrastructureUtil.setCurrentContext(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		InfrastructureUtil.setCurrentContext(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		InfrastructureUtil.setCurrentContext(this);
	}
}
