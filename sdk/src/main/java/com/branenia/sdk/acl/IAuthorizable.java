package com.branenia.sdk.acl;

import java.util.Map;

/**
 * An object or model whose actions are limited to roles.
 */
public interface IAuthorizable {

	/**
	 * The roles allowed to act on this object, by name; null means no authorization is needed.
	 */
	Map<String, Role> getRoles();
}
