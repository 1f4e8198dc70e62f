package com.branenia.rails_droid;

/**
 * Holds what a request answered, deserialized as the given type: a List, or one object when the
 * type is null or any other class.
 */
public class RemoteRequestResult<T> {

  private final Class<?> type;
  private T item;

  public RemoteRequestResult(Class<?> type) {
    this.type = type;
  }

  public Class<?> getType() {
    return type;
  }

  public T getItem() {
    return item;
  }

  public void setItem(T item) {
    this.item = item;
  }
}
