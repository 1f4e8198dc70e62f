package com.branenia.rails_droid;

/**
 * Joins both outcomes of a background request into one call: the result, or the error.
 */
public abstract class APFutureCallback<V> implements IAPFutureCallback<V> {

  public abstract void finished(V result, Throwable error);

  @Override
  public void onSuccess(V result) {
    finished(result, null);
  }

  @Override
  public void onFailure(Throwable error) {
    finished(null, error);
  }
}
