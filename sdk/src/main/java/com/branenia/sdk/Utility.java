package com.branenia.sdk;

import com.branenia.rails_droid.RemoteRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utility {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)\\}\\}");

	private Utility() {
	}

	/**
	 * Replaces each "{{name}}" in the path, parameter values, header values and payload with the
	 * value of key name in the JSON of the request's context object, e.g. {{id}} with "12".
	 * Without a context, or for a key the JSON lacks, the placeholder stays. Changes the given
	 * request and returns it.
	 */
	public static RemoteRequest interpolateRemoteRequest(RemoteRequest remoteRequest) {
		if (remoteRequest.getContext() == null) {
			return remoteRequest;
		}
		JsonObject values = JsonParser.parseString(remoteRequest.getContext().serialize()).getAsJsonObject();
		remoteRequest.setPath(interpolate(remoteRequest.getPath(), values));
		remoteRequest.setPayload(interpolate(remoteRequest.getPayload(), values));
		interpolate(remoteRequest.getParameters(), values);
		interpolate(remoteRequest.getHeaders(), values);
		return remoteRequest;
	}

	private static void interpolate(Map<String, String> map, JsonObject values) {
		if (map != null) {
			map.replaceAll((key, value) -> interpolate(value, values));
		}
	}

	private static String interpolate(String text, JsonObject values) {
		if (text == null) {
			return null;
		}
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			JsonElement value = values.get(matcher.group(1).trim());
			String replacement = value == null || value.isJsonNull() ? matcher.group()
					: value.isJsonPrimitive() ? value.getAsString() : value.toString();
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	/**
	 * Joins the lines with the separator; null gives "".
	 */
	public static String joinList(List<String> list, String separator) {
		return list == null ? "" : String.join(separator, list);
	}
}
