package com.branenia.sdk.http;

import com.branenia.rails_droid.RemoteObject;

/**
 * What a response is read for: the object it belongs to and the query scope ("" for none).
 */
public class ResponseWrangling {

	private final String scope;
	private final RemoteObject remoteObject;

	private ResponseWrangling(String scope, RemoteObject remoteObject) {
		this.scope = scope;
		this.remoteObject = remoteObject;
	}

	public String getScope() {
		return scope;
	}

	public RemoteObject getRemoteObject() {
		return remoteObject;
	}

	public static class ResponseWranglingBuilder {

		private String scope = "";

		public ResponseWranglingBuilder scope(String scope) {
			this.scope = scope;
			return this;
		}

		public ResponseWrangling create(RemoteObject remoteObject) {
			return new ResponseWrangling(scope, remoteObject);
		}
	}
}
