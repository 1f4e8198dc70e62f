package com.branenia.sdk.http;

import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base JSON configuration of an HttpAdapter, e.g.
 * {"base_uri":"http://127.0.0.1:3001/api/v2","configuration":{...},"headers":[{"name":"X","value":"1"}],
 * "url_parameters":[...],"username":"u","password":"p"}.
 * Maps and lists are typed HashMap and ArrayList, so the builder's converters make those at every depth.
 */
public class BaseHttpAdapter {

	@SerializedName("base_uri")
	private String baseUri;

	@SerializedName("configuration")
	private HashMap<String, Object> configuration;

	@SerializedName("headers")
	private ArrayList<Object> headers;

	@SerializedName("url_parameters")
	private ArrayList<Object> urlParameters;

	@SerializedName("username")
	private String username;

	@SerializedName("password")
	private String password;

	public HashMap<String, Object> getConfiguration() {
		return configuration;
	}

	public ArrayList<Object> getHeaders() {
		return headers;
	}

	public ArrayList<Object> getUrlParameters() {
		return urlParameters;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHostFromBaseUri() {
		return URI.create(baseUri).getHost();
	}

	/**
	 * A base URI without a port gives the scheme's default, 443 for https and 80 otherwise.
	 */
	public int getPortFromBaseUri() {
		URI uri = URI.create(baseUri);
		return uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
	}

	public String getSchemeFromBaseUri() {
		return URI.create(baseUri).getScheme();
	}

	public String getPathFromBaseUri() {
		return URI.create(baseUri).getPath();
	}
}
