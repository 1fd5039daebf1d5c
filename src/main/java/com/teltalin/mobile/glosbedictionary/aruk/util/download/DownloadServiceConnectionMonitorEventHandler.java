/*
 * On creation, registers with the event bus; each network-connected event pings the download
 * service so that stored tasks resume.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.download;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.events.NetworkConnectedEvent;

public class DownloadServiceConnectionMonitorEventHandler {
	public DownloadServiceConnectionMonitorEventHandler() {
		EventBusService.register(this);
	}

	public void onEvent(NetworkConnectedEvent event) {
		DownloadService2.ping();
	}
}
