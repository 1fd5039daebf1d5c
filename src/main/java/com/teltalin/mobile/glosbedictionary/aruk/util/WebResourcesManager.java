/*
 * Fetches images by URL when a request event arrives, keeps up to five decoded bitmaps in an LRU
 * cache and answers with a downloaded event. A cached URL is answered at once; otherwise the
 * handler downloads it, unless the same URL is already in the downloading set. The cache and that
 * set are shared between handler calls and are guarded by the instance monitor.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.events.DownloadWebResourceEvent;
import com.teltalin.mobile.glosbedictionary.aruk.events.WebResourceDownloadedEvent;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class WebResourcesManager {

	/**
	 * Created eagerly; the constructor is public and registers with the event bus, so every extra
	 * instance also receives the request events.
	 */
	private static WebResourcesManager instance = new WebResourcesManager();

	/**
	 * With the default entry size of one, the capacity of 5 means five cached resources.
	 */
	private final LruCache<String, Object> cache = new LruCache<String, Object>(5);
	private final Set<String> downloading = new HashSet<String>();

	public WebResourcesManager() {
		EventBusService.register(this);
	}

	public static WebResourcesManager getInstance() {
		if (instance == null) {
			instance = new WebResourcesManager();
		}
		return instance;
	}

	/**
	 * When this call performs the download, found stays null and doDownload posts the event
	 * itself; a request for a URL already being downloaded by another call posts nothing here.
	 */
	public void onEventAsync(DownloadWebResourceEvent event) {
		Object found = cache.get(event.getUrl());
		if (cache.get(event.getUrl()) == null) {
			synchronized (this) {
				found = cache.get(event.getUrl());
				if (found == null && !downloading.contains(event.getUrl())) {
					downloading.add(event.getUrl());
					// The whole network fetch runs while holding the monitor, so other request
					// handlers wait until it ends.
					doDownload(event.getUrl());
				}
			}
		}

		if (found != null) {
			EventBusService.post(new WebResourceDownloadedEvent(event.getUrl(), found));
		}
	}

	private void doDownload(String url) {
		try {
			Log.i("WebResourceManager", "WebResourceManager downloading: " + url);
			URLConnection urlc = new URL(url).openConnection();
			Bitmap bmp = BitmapFactory.decodeStream(urlc.getInputStream());
			urlc.getInputStream().close();

			synchronized (this) {
				// Data that is no image decodes to null, which the cache does not take.
				if (bmp != null)
					cache.put(url, bmp);
				downloading.remove(url);
			}
			// Posted even when decoding gave null, so listeners can receive a null resource for
			// data that is not an image.
			EventBusService.post(new WebResourceDownloadedEvent(url, bmp));

		} catch (IOException e) {
			Log.e("WebResourcesManager", "Can't download " + url, e);
			// A later request for the URL tries again.
			synchronized (this) {
				downloading.remove(url);
			}
		}
	}
}
