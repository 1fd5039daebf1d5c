package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.events.NetworkConnectedEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.NetworkDisconnectedEvent;

/**
 * Announces connectivity changes on the event bus, so the data source is chosen again and
 * pending downloads resume.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (InfrastructureUtil.isNetworkAvailable()) {
			EventBusService.post(new NetworkConnectedEvent());
		} else {
			EventBusService.post(new NetworkDisconnectedEvent());
		}
	}
}
