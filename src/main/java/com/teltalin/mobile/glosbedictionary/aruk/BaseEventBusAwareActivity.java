package com.teltalin.mobile.glosbedictionary.aruk;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

/**
 * Registers with the shared event bus for the activity's whole life, from onCreate to onDestroy,
 * and records itself as the current context at each lifecycle step.
 */
public class BaseEventBusAwareActivity extends SherlockFragmentActivity {
	/**
	 * Guards against registering twice, which the event bus rejects, and against unregistering an
	 * object that was never registered.
	 */
	private boolean isRegistered = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegistered) {
			EventBusService.unregister(this);
			isRegistered = false;
		}
		// The current context is set even while being destroyed.
		InfrastructureUtil.setCurrentContext(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!isRegistered) {
			EventBusService.register(this);
			isRegistered = true;
		}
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
