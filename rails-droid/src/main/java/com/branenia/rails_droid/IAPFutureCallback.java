package com.branenia.rails_droid;

import com.google.common.util.concurrent.FutureCallback;

/**
 * Receives the outcome of a request run in the background.
 */
public interface IAPFutureCallback<V> extends FutureCallback<V> {
}
