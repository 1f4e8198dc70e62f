package com.branenia.rails_droid.http;

import com.branenia.rails_droid.IAPFutureCallback;

public class JSONRestClientFactory {

    private static IJSONRestClient jsonRestClient;
    private static Class<? extends IJSONRestClient> implClazz;

    private static IAPFutureCallback<?> authFailureCallback;

    public static void registerJSONRestClientImplementation(Class<? extends IJSONRestClient>
                                                                    jsonClientImplementation) {
        implClazz = jsonClientImplementation;
        // Drops any cached client so the next getInstance builds one from the newly registered
        // class.
        jsonRestClient = null;
    }

    public static void registerJSONRestClientImplementation(
            IJSONRestClient jsonClientImplementation) {
        // getInstance returns this client as is until it is replaced or a class is registered.
        jsonRestClient = jsonClientImplementation;
    }

    public static synchronized IJSONRestClient getInstance() {
        if (jsonRestClient == null) {
            try {
                // Built once on first use. The class needs an accessible no-arg constructor; any
                // failure falls back to BaseJSONRestClient.
                jsonRestClient = implClazz != null ? implClazz.newInstance() : new
                        BaseJSONRestClient();
            } catch (Exception e) {
                e.printStackTrace();
                jsonRestClient = new BaseJSONRestClient();
            }
        }
        return jsonRestClient;
    }
    
	public static IAPFutureCallback<?> getAuthFailureCallback() {
		return authFailureCallback;
	}

	public static void setAuthFailureCallback(
			IAPFutureCallback<?> authFailureCallback) {
		JSONRestClientFactory.authFailureCallback = authFailureCallback;
	}
}
