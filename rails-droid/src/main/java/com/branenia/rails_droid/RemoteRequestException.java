package com.branenia.rails_droid;

/**
 * A remote request failed: the server could not be reached or answered with an error.
 */
public class RemoteRequestException extends Exception {

  private static final long serialVersionUID = 1L;

  public RemoteRequestException(String message) {
    super(message);
  }

  public RemoteRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
