package com.branenia.rails_droid;

/**
 * The fields of one object could not be copied into another.
 */
public class CopyException extends Exception {

  private static final long serialVersionUID = 1L;

  public CopyException(String message, Throwable cause) {
    super(message, cause);
  }
}
