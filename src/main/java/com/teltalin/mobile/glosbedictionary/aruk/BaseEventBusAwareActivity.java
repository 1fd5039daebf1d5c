package com.teltalin.mobile.glosbedictionary.aruk;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

/**
 * Registers with the shared event bus for the activity's whole life, from onCreate to onDestroy,
 * and records itself as the current context as it is created, started and resumed.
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
		// A screen that has already resumed keeps the current context; else it falls back to the application.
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
