package com.branenia.sdk.http;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The JSON configuration of one query scope: {"adapter_configuration":{...}}.
 */
public class ScopedHttpAdapter {

	@SerializedName("adapter_configuration")
	private HashMap<String, Object> adapterConfiguration;

	public HashMap<String, Object> getAdapterConfiguration() {
		return adapterConfiguration;
	}
}
