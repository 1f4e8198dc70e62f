/*
 * Unchecked counterpart of RemoteRequestException; the router adapter throws it when a model class
 * cannot be instantiated to read its mapping.
 */
package com.branenia.rails_droid;

/**
 * The unchecked form of {@link RemoteRequestException}.
 */
public class SilentRemoteRequestException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SilentRemoteRequestException(String message) {
    super(message);
  }

  public SilentRemoteRequestException(String message, Throwable cause) {
    super(message, cause);
  }
}
