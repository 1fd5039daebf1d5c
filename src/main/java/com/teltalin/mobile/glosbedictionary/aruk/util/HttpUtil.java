/*
 * Downloads a URL's body as text over HTTP GET. getResponseContent builds a client through
 * getHttpClient, which first checks network availability through InfrastructureUtil. The client
 * parameters are created once and shared by every client; they carry the cached getUserAgent
 * string and a 10-second connection timeout. The user agent reads the package version from
 * InfrastructureUtil's current context, so that context should be set before the first request.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.teltalin.mobile.glosbedictionary.aruk.EventBusService;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeException;
import com.teltalin.mobile.glosbedictionary.aruk.GlosbeService;
import com.teltalin.mobile.glosbedictionary.aruk.events.InternetConnectionErrorEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
	private static HttpParams httpParams = null;
	private static String userAgent;

	/**
	 * A non-200 status logs an error and returns an empty string. Protocol and I/O failures post
	 * an InternetConnectionErrorEvent and are rethrown as GlosbeException. Any other throwable is
	 * only printed, and the text read so far is returned.
	 */
	public static String getResponseContent(String url) throws GlosbeException {
		StringBuilder builder = new StringBuilder();
		HttpClient client = getHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				// The body is read in chunks of up to 16384 chars until read returns -1.
				// InputStreamReader gets no charset, so the platform default decodes the bytes.
				char[] buf = new char[16384];
				while (true) {
					int charsRead = reader.read(buf);
					if (charsRead < 0) {
						break;
					}
					builder.append(buf, 0, charsRead);
				}
				entity.consumeContent();
				reader.close();
			} else {
				Log.e(GlosbeService.class.toString(), "Failed to download file");
			}
		} catch (ClientProtocolException ex) {
			EventBusService.post(new InternetConnectionErrorEvent(ex));
			throw new GlosbeException(ex);
		} catch (IOException ex) {
			EventBusService.post(new InternetConnectionErrorEvent(ex));
			throw new GlosbeException(ex);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return builder.toString();
	}

	public static String getUserAgent() {
		// Built once and kept in a static field. If the package lookup throws, the fallback text
		// is cached instead, and the lookup is not tried again.
		if (userAgent == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("GlosbeMobile ");
			sb.append("ar").append("-").append("uk")
					.append("] ");
			try {
				PackageInfo packageInfo = InfrastructureUtil.getCurrentContext().getPackageManager().getPackageInfo(InfrastructureUtil.getCurrentContext().getPackageName(), 0);
				sb.append(packageInfo.versionName + " - " + packageInfo.versionCode);
			} catch (Throwable e) {
				sb.append("unknown - version");
			}
			userAgent = sb.toString();
		}
		return userAgent;
	}

	public static HttpClient getHttpClient() throws GlosbeException {
		// Created on the first call only, so the user agent and timeout captured here apply to
		// every later client.
		if (httpParams == null) {
			httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		}
		// Runs on every call, even after the parameters exist, so an offline device gets a
		// GlosbeException instead of a client.
		if (!InfrastructureUtil.isNetworkAvailable()) {
			throw new GlosbeException("Internet connection isn't available");
		}
		return new DefaultHttpClient(httpParams);
	}
}
