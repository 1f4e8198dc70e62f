package com.branenia.sdk.callbacks;

import com.branenia.rails_droid.APFutureCallback;

/**
 * A callback for work that touches no UI (such as cache writes): finished runs on the thread
 * that completes the request.
 */
public abstract class APNonUICallback<T> extends APFutureCallback<T> {

	@Override
	public abstract void finished(T result, Throwable error);
}
