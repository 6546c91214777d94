/*
 * Sends form POSTs through one shared AsyncHttpClient after moving the address onto the server_url
 * resource, and reports whether a connected network is active. post flattens the map into text
 * parameters and hands the result of getServerUrl to the client.
 */
package com.brivezo.meirongbang.untils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivezo.meirongbang.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

/**
 * 网络请求。地址中 "/beauty/" 之前的协议、主机和端口换成字符串资源 server_url。
 */
public class HttpUtils {

	private static final String PATH = "/beauty/";

	private static AsyncHttpClient client = new AsyncHttpClient();

	/** 表单 POST，值以文本发送，空值不发送 */
	public static void post(Context context, String url, Map<String, Object> map,
			AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		if (map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if (entry.getValue() != null) {
					// Values become text through String.valueOf, so the number 5 is sent as "5".
					params.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		client.post(context, getServerUrl(context, url), params, handler);
	}

	public static String getServerUrl(Context context, String url) {
		// The first "/beauty/" and everything after it is kept, so a url ending in /beauty/login
		// becomes server_url followed by /beauty/login; null urls and urls without that path pass
		// through unchanged.
		int index = url == null ? -1 : url.indexOf(PATH);
		if (index < 0) {
			return url;
		}
		return context.getString(R.string.server_url) + url.substring(index);
	}

	/** 是否有可用网络 */
	public static boolean hasNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network.
		return info != null && info.isConnected();
	}
}
