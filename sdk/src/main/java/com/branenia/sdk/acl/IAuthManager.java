/*
 * Declares login, logout and permission checks. Logging in and logging out each come in a blocking
 * form that can throw RemoteRequestException and in a form that reports through a Guava
 * FutureCallback. isAuthorized weighs an IAuthorizable against an AllowedAction. The deprecated
 * members are an older API that logs in by login and password or by a RemoteObject, and that sets
 * the user class directly.
 */
package com.branenia.sdk.acl;

import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequestException;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Logs a user in and out and answers whether the user may act on an object.
 */
public interface IAuthManager {

	/**
	 * The callback form below delivers the logged-in user rather than a Boolean.
	 */
	Boolean authenticate() throws RemoteRequestException;

	void authenticate(FutureCallback<IAuthenticatable> futureCallback);

	void deauthenticate() throws RemoteRequestException;

	void deauthenticate(FutureCallback<Void> futureCallback);

	/**
	 * The logged-in user, or null when not authenticated.
	 */
	IAuthenticatable getUser();

	Boolean getIsAuthenticated();

	/**
	 * Returns true or throws.
	 */
	Boolean isAuthorized(IAuthorizable objectRequiringAuthorization, AllowedAction action) throws UnauthorizedException;

	@Deprecated
	IAuthenticatable getAuthenticatableObject();

	@Deprecated
	void setAuthenticatableObject(IAuthenticatable value);

	@Deprecated
	Boolean authenticateUser(String login, String password) throws RemoteRequestException;

	@Deprecated
	void authenticateUser(String login, String password, FutureCallback<String> futureCallback) throws RemoteRequestException;

	@Deprecated
	void authenticateUser(RemoteObject loginAttempt, FutureCallback<String> futureCallback) throws RemoteRequestException;

	@Deprecated
	void deauthenticateUser(FutureCallback<String> futureCallback) throws RemoteRequestException;

	@Deprecated
	Class<? extends RemoteObject> getAuthenticatableObjectClazz();

	@Deprecated
	void setAuthenticatableObjectClazz(Class<? extends RemoteObject> clazz);
}
