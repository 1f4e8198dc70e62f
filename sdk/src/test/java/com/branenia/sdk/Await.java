package com.branenia.sdk;

import com.branenia.rails_droid.IAPFutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A callback a test can wait on.
 */
public final class Await<T> implements IAPFutureCallback<T> {

	private final SettableFuture<T> future = SettableFuture.create();

	@Override
	public void onSuccess(T result) {
		future.set(result);
	}

	@Override
	public void onFailure(Throwable error) {
		future.setException(error);
	}

	public T get() throws Exception {
		return future.get(10, TimeUnit.SECONDS);
	}

	/** The failure the callback got, or null after a success. */
	public Throwable error() throws Exception {
		try {
			get();
			return null;
		} catch (ExecutionException e) {
			return e.getCause();
		}
	}
}
