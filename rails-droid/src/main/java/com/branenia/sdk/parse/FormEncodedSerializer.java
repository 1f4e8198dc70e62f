/*
 * Encodes a map's entries into a form body in the map's iteration order, joining the pairs with
 * '&'.
 */
package com.branenia.sdk.parse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Writes a map as an application/x-www-form-urlencoded body: "a=1&b=x+y".
 */
public class FormEncodedSerializer {

	public String serialize(Map<String, String> values) {
		StringBuilder body = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				// A null value still writes its key and '=', so {a=null} gives "a=". An empty map
				// gives "".
				if (entry.getValue() != null) {
					body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
		return body.toString();
	}
}
