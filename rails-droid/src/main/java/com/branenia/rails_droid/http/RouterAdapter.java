package com.branenia.rails_droid.http;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequest;

/**
 * Turns actions on a model class into requests: where they go and what they carry.
 */
public interface RouterAdapter {

  String getHost();

  int getPort();

  String getScheme();

  /** scheme://host:port followed by the base path, without a trailing slash. */
  String getFullyQuallifiedBasePath();

  RemoteRequest preProcessRemoteRequest(RemoteRequest remoteRequest);

  RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject);

  RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(RequestMethod requestMethod, Class<?> clazz);

  RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(String queryScope, RequestMethod requestMethod, Class<?> clazz);
}
