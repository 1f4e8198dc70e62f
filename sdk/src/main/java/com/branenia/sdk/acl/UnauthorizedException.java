/*
 * Checked exception that isAuthorized declares for refusing an action, with an optional cause.
 */
package com.branenia.sdk.acl;

public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message) {
		super(message);
	}

	public UnauthorizedException(String message, Throwable cause) {
		super(message, cause);
	}
}
