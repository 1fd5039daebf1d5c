package com.teltalin.mobile.glosbedictionary.aruk.dataproviders.cache;

import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache of API responses keyed by request URL. The token parameter is dropped from the
 * key, since it differs on every call. At most InfrastructureUtil.getMaxCacheEntries() responses
 * are kept; the oldest one is dropped first.
 */
public class DictionaryCacheService {
	private static final Map<String, String> cache = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > InfrastructureUtil.getMaxCacheEntries();
		}
	};

	private DictionaryCacheService() {
	}

	/**
	 * Returns null when nothing is cached for the URL.
	 */
	public static String getCachedResponse(String url) {
		synchronized (cache) {
			return cache.get(getKey(url));
		}
	}

	public static void putResponseIntoCache(String url, String response) {
		synchronized (cache) {
			cache.put(getKey(url), response);
		}
	}

	private static String getKey(String url) {
		return url.replaceAll("&token=[^&]*", "");
	}
}
