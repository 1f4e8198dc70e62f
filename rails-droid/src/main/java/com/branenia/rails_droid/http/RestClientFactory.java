/*
 * Holds one process-wide REST client and an auth-failure callback in static fields. A client class
 * registered beforehand is instantiated lazily on the first getInstance call, while a registered
 * instance is returned directly.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.IAPFutureCallback;

public class RestClientFactory {

    private static IRestClient jsonRestClient;
    private static Class<? extends IRestClient> implClazz;

    private static IAPFutureCallback<?> authFailureCallback;

    public static void registerJSONRestClientImplementation(Class<? extends IRestClient>
                                                                    jsonClientImplementation) {
        implClazz = jsonClientImplementation;
        // Dropping the cached client makes the next getInstance call build the newly registered
        // class.
        jsonRestClient = null;
    }

    public static void registerJSONRestClientImplementation(
            IRestClient jsonClientImplementation) {
        // Leaves implClazz as it is, so passing null makes getInstance build from the last
        // registered class again.
        jsonRestClient = jsonClientImplementation;
    }

    /**
     * Synchronized so that concurrent first calls create only one client.
     */
    public static synchronized IRestClient getInstance() {
        if (jsonRestClient == null) {
            try {
                // Built once on first use. The class needs an accessible no-arg constructor; any
                // failure falls back to BaseRestClient.
                jsonRestClient = implClazz != null ? implClazz.newInstance() : new
                        BaseRestClient();
            } catch (Exception e) {
                e.printStackTrace();
                jsonRestClient = new BaseRestClient();
            }
        }
        return jsonRestClient;
    }
    
	public static IAPFutureCallback<?> getAuthFailureCallback() {
		return authFailureCallback;
	}

	/**
	 * Replaces any earlier callback, and null clears it.
	 */
	public static void setAuthFailureCallback(
			IAPFutureCallback<?> authFailureCallback) {
		RestClientFactory.authFailureCallback = authFailureCallback;
	}
}
