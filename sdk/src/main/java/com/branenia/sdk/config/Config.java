package com.branenia.sdk.config;

import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRailsConfig;

import java.net.URI;

/**
 * The SDK's shared settings: the app, auth and push URLs, the authenticatable user class, the
 * auth form field names, the cache strategy and the query scope check.
 */
public class Config {

	/**
	 * Process-wide debug logging flag.
	 */
	public static boolean DEBUG_MODE = false;

	public enum CacheStrategy {
		/** A cached row with the same key is replaced. */
		OVERWRITE,
		/** Plain insert, which fails on a key already cached. */
		INSERT
	}

	private static final Config instance = new Config();

	private URI appUrl;
	private URI authUrl;
	private URI deauthUrl;
	private URI subscribeUrl;
	private URI unsubscribeUrl;
	private Class<? extends RemoteObject> authenticatableObjectClazz;
	private String authUsernameField = "username";
	private String authPasswordField = "password";
	private CacheStrategy cacheStrategy = CacheStrategy.OVERWRITE;
	/**
	 * Off: a query sends the scope and parameters it is given. On, the scope must be one the
	 * model's static getQueryScopes() declares.
	 */
	private boolean strictQueryFieldCheck = false;

	private Config() {
	}

	public static Config getInstance() {
		return instance;
	}

	/**
	 * Both the app URL and the URL every default request is built from.
	 */
	public void setBaseUrl(String url) {
		appUrl = toUri(url);
		RemoteRailsConfig.getInstance().setUrl(url);
	}

	private static URI toUri(String url) {
		return url == null ? null : URI.create(url);
	}

	public URI getAppUrl() {
		return appUrl;
	}

	public URI getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = toUri(authUrl);
	}

	public URI getDeauthUrl() {
		return deauthUrl;
	}

	public void setDeauthUrl(String deauthUrl) {
		this.deauthUrl = toUri(deauthUrl);
	}

	public URI getSubscribeUrl() {
		return subscribeUrl;
	}

	public void setSubscribeUrl(String subscribeUrl) {
		this.subscribeUrl = toUri(subscribeUrl);
	}

	public URI getUnsubscribeUrl() {
		return unsubscribeUrl;
	}

	public void setUnsubscribeUrl(String unsubscribeUrl) {
		this.unsubscribeUrl = toUri(unsubscribeUrl);
	}

	public Class<? extends RemoteObject> getAuthenticatableObjectClazz() {
		return authenticatableObjectClazz;
	}

	public void setAuthenticatableObjectClazz(Class<? extends RemoteObject> clazz) {
		this.authenticatableObjectClazz = clazz;
	}

	public String getAuthUsernameField() {
		return authUsernameField;
	}

	public String getAuthPasswordField() {
		return authPasswordField;
	}

	public CacheStrategy getCacheStrategy() {
		return cacheStrategy;
	}

	public void setCacheStrategy(CacheStrategy cacheStrategy) {
		this.cacheStrategy = cacheStrategy;
	}

	public boolean getStrictQueryFieldCheck() {
		return strictQueryFieldCheck;
	}

	public void setStrictQueryFieldCheck(boolean strictQueryFieldCheck) {
		this.strictQueryFieldCheck = strictQueryFieldCheck;
	}
}
