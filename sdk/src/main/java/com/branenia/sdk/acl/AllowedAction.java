/*
 * The four CRUD actions a Role grants, checked by IAuthManager.isAuthorized.
 */
package com.branenia.sdk.acl;

public enum AllowedAction {
	READ,
	CREATE,
	UPDATE,
	DELETE
}
