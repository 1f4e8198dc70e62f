package com.branenia.sdk.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A named query scope a model declares, such as "all" or "exact_match".
 */
public class QueryScope {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Builds e.g. "scope=exact_match&name=Kitchen". Each parameter name is put through
	 * String.format(prefix, name); names and values are URL-encoded; null values and a null scope
	 * are left out.
	 */
	public static String toQueryString(String prefix, String scope, Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		if (scope != null) {
			query.append("scope=").append(encode(scope));
		}
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() != null) {
					query.append(query.length() > 0 ? "&" : "").append(encode(String.format(prefix, param.getKey())))
						.append('=').append(encode(param.getValue()));
				}
			}
		}
		return query.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
