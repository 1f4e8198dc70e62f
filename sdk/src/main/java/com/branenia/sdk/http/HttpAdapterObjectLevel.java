/*
 * Holds the four per-action configuration maps that Gson fills from the object-level JSON by their
 * SerializedName keys. Each public getter returns its map, or an empty map when that key was
 * absent from the JSON and the field stayed null, so callers never need a null check.
 */
package com.branenia.sdk.http;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The object-level JSON configuration of an HttpAdapter, one map per action:
 * {"read_configuration":{...},"update_configuration":{...},"create_configuration":{...},"delete_configuration":{...}}.
 */
public class HttpAdapterObjectLevel {

	@SerializedName("read_configuration")
	private HashMap<String, Object> readConfiguration;

	@SerializedName("update_configuration")
	private HashMap<String, Object> updateConfiguration;

	@SerializedName("create_configuration")
	private HashMap<String, Object> createConfiguration;

	@SerializedName("delete_configuration")
	private HashMap<String, Object> deleteConfiguration;

	public HashMap<String, Object> getReadAdapterConfiguration() {
		return orEmpty(readConfiguration);
	}

	public HashMap<String, Object> getUpdateAdapterConfiguration() {
		return orEmpty(updateConfiguration);
	}

	public HashMap<String, Object> getCreateAdapterConfiguration() {
		return orEmpty(createConfiguration);
	}

	public HashMap<String, Object> getDeleteAdapterConfiguration() {
		return orEmpty(deleteConfiguration);
	}

	/**
	 * A section the JSON leaves out reads as an empty configuration.
	 */
	private static HashMap<String, Object> orEmpty(HashMap<String, Object> configuration) {
		// A new map is made on every call for a missing section, so entries put into it are not
		// kept and the next call returns another empty map.
		return configuration == null ? new HashMap<String, Object>() : configuration;
	}
}
