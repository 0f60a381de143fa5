/*
 * Replacement for the host framework's media utilities.
 */
package com.zalnoren.mbs.services.media.util;

/**
 * Locator helpers
 */
public final class Util {
	/**
	 * Returns the value of key in the query part of uri ("a://b?k1=v1&k2=v2"), or null
	 */
	public static String getUriParameter(String key, String uri) {
		int query = uri.indexOf('?');
		if (query == -1) {
			return null;
		}
		for (String pair : uri.substring(query + 1).split("&")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return null;
	}
}
