package com.branenia.sdk.acl;

import java.util.Map;

/**
 * A user that can log in; implemented by the app's own user model (a RemoteObject).
 */
public interface IAuthenticatable {

	/**
	 * The roles the user belongs to, by name.
	 */
	Map<String, Role> getRoles();
}
