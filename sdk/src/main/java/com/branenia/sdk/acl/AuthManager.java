package com.branenia.sdk.acl;

import com.branenia.rails_droid.Inflector;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.SilentRemoteRequestException;
import com.branenia.sdk.config.Config;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

public class AuthManager implements IAuthManager {
	private IAuthenticatable mAuthenticatableObject;
	// Left as null when not set, so the values from the Config object
	// are used instead
	private URI mAuthUrl = null;
	private URI mDeauthUrl = null;
	private Map<String, String> mParams = new HashMap<String, String>();
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private String mMethod = "POST";
	
	private Boolean isAuthenticated = false;
	private static Log log = LogFactory.getLog(AuthManager.class);
	public static String loginSuccessMessage = "success";

	@Deprecated
	private Class<? extends RemoteObject> mAuthenticatableObjectClazz;

	/**
	 * A null field falls back to Config on every call, so later Config changes are picked up until
	 * a Builder sets an explicit URL.
	 */
	private URI getAuthUrl() {
		if (mAuthUrl == null)
			return Config.getInstance().getAuthUrl();
		else
			return mAuthUrl;
	}
	
	private URI getDeauthUrl() {
		if (mDeauthUrl == null)
			return Config.getInstance().getDeauthUrl();
		else
			return mDeauthUrl;
	}
	
	@Override
	public synchronized Boolean authenticate() throws RemoteRequestException {
		AuthManager.log.info("Authenticating");

		if (getAuthUrl() == null) {
			throw new RemoteRequestException(
					"Authentication url needs to be set.");
		}
		
		AuthManager.log.info("Authenticating against: " + getAuthUrl());

		// Exceptions from the request itself propagate to the caller; only failures while reading
		// the response are turned into a false result below.
		List<String> loggedInJsonResponse = RemoteRequest.authenticate(
				getAuthUrl(), mParams, mHeaders, mMethod);

		AuthManager.log.info("Logged in...");
		
		try {
			processLoginResult(loggedInJsonResponse);
		} catch (Exception e) {
			e.printStackTrace();
			isAuthenticated = false;
		}

		return isAuthenticated;
	}
	
	@Override
	public synchronized void authenticate(final FutureCallback<IAuthenticatable> futureCallback) {
		AuthManager.log.info("Authenticating");

		// This check runs on the calling thread and throws at once; everything after it is
		// reported through the callback instead.
		if (getAuthUrl() == null) {
			throw new SilentRemoteRequestException(
					"Authentication url needs to be set.");
		}
		
		AuthManager.log.info("Authenticating against: " + getAuthUrl());

		// The URL, params, headers and method are read when the task runs, not when it is
		// submitted, so Builder changes made in between take effect.
		ListenableFuture<IAuthenticatable> future = RemoteRequest.getService().submit(new Callable<IAuthenticatable>(){

			@Override
			public IAuthenticatable call() throws Exception {
				List<String> loggedInJsonResponse = RemoteRequest.authenticate(
						getAuthUrl(), mParams, mHeaders, mMethod);

				AuthManager.log.info("Logged in...");
				processLoginResult(loggedInJsonResponse);
				
				// A response that could not be processed has thrown already, so the flag is set here.
				return getUser();
			}});
				
		// With a null callback the request still runs, but its result and any failure are dropped.
		if (futureCallback != null)
			Futures.addCallback(future, futureCallback);
	}

	@Override
	public synchronized void deauthenticate() throws RemoteRequestException {
		AuthManager.log.info("Deauthenticating");
		
		if (getDeauthUrl() == null) {
			throw new RemoteRequestException(
					"Deauthentication url needs to be set.");
		}
		
		RemoteRequest.deauthenticate(getDeauthUrl());
		// The flag is cleared only after the request returns without throwing; on failure the
		// previous state stays.
		this.isAuthenticated = false;
	}

	@Override
	public synchronized void deauthenticate(final FutureCallback<Void> futureCallback) {
		AuthManager.log.info("Deauthenticating");
		

		if (getDeauthUrl() == null) {
			throw new SilentRemoteRequestException(
					"Deauthentication url needs to be set.");
		}
		
		ListenableFuture<Void> future = RemoteRequest.getService().submit(new Callable<Void>(){

			@Override
			public Void call() throws Exception {
				RemoteRequest
						.deauthenticate(getDeauthUrl());
				AuthManager.this.isAuthenticated = false;
				
				return null;
			}});
		
		if (futureCallback != null)
			Futures.addCallback(future, futureCallback);
	}

	private void processLoginResult(final List<String> loggedInJsonResponse) throws JSONException,
			InstantiationException, IllegalAccessException {
		// Response lines are joined without separators. An empty list yields an empty string,
		// which is only logged and still passed to deserialize.
		String loggedInJson = "";
		for (String str: loggedInJsonResponse){
			loggedInJson += str;
		}
		
		if (loggedInJsonResponse.size() == 0){
			AuthManager.log
					.info("The response returned should be a JSON response with attributes of the user.");
		} else {
			AuthManager.log.info("Logged in user: " + loggedInJson);
		}
		
		// The current authenticatable object serves as the template for deserializing, so it must
		// be a RemoteObject, as the Builder or setAuthenticatableObjectClazz leaves it.
		IAuthenticatable loggedInUser = (IAuthenticatable) ((RemoteObject) this.mAuthenticatableObject).deserialize(loggedInJson);
		loggedInUser.getRoles(); // called only for its side effect on the roles
		
		synchronized (this) {
			// The user is replaced and the flag is set only after deserializing and reading roles
			// succeed.
			isAuthenticated = true;
			mAuthenticatableObject = loggedInUser;
		}
	}
	
	@Override
	public IAuthenticatable getUser() {
		// mAuthenticatableObject may hold the Builder's empty template instance, so it is exposed
		// only while authenticated.
		return isAuthenticated ? mAuthenticatableObject : null;
	}
	

	/** 
	 * @deprecated This method is deprecated.  Use getUser.
	 */
	@Override
	@Deprecated
	public IAuthenticatable getAuthenticatableObject() {
		return getUser();
	}
	
	/** 
	 * @deprecated This method is deprecated.
	 */
	@Override
	@Deprecated
	public void setAuthenticatableObject(IAuthenticatable value) {
		mAuthenticatableObject = value;
	}

	@Override
	public Boolean getIsAuthenticated() {
		return isAuthenticated;
	}

	public void setAuthenticated(Boolean isAuthenticated) {
		synchronized(this){
			this.isAuthenticated = isAuthenticated;
		}
	}
	
	/**
	 * @deprecated This method is deprecated. Builder class has replaced this. Make a call to {@link #authenticate()} instead.
	 */
	@Override
	@Deprecated
	public synchronized Boolean authenticateUser(final String login, final String password) throws RemoteRequestException {
		AuthManager.log.info("Authenticating with username: " + login);
		// The Builder also caches a manager for the configured class if none exists yet.
		// mAuthManager is then redirected to this instance, so the credentials land here.
		Builder builder = new Builder(Config.getInstance().getAuthenticatableObjectClazz());
		builder.mAuthManager = this;
		builder.useBraneNiaAuth(login, password);
		
		return authenticate();
	}
	
	/**
	 * @deprecated This method is deprecated. Builder class has replaced this. Make a call to {@link #authenticate(FutureCallback)} instead.
	 */
	@Override
	@Deprecated
	public synchronized void authenticateUser(final String login, final String password, final FutureCallback<String> futureCallback) throws RemoteRequestException {
		AuthManager.log.info("Authenticating with username: " + login);
			
		Builder builder = new Builder(Config.getInstance().getAuthenticatableObjectClazz());
		builder.mAuthManager = this;
		builder.useBraneNiaAuth(login, password);
		
		
		authenticate(new FutureCallback<IAuthenticatable>(){

			@Override
			public void onSuccess(IAuthenticatable result) {
				// Callers always receive the literal "success", not the user object.
				futureCallback.onSuccess("success");
			}

			@Override
			public void onFailure(Throwable t) {
				futureCallback.onFailure(t);
			}
			
		});
	}
	
	/**
	 * @deprecated This method is deprecated. Builder class has replaced this. Make a call to {@link #authenticate(FutureCallback)} instead.
	 */
	@Override
	@Deprecated
	public synchronized void authenticateUser(final RemoteObject loginAttempt, final FutureCallback<String> futureCallback) throws RemoteRequestException {
		AuthManager.log.info("Authenticating...");

		Builder builder = new Builder(Config.getInstance().getAuthenticatableObjectClazz());
		builder.mAuthManager = this;
		builder.useBraneNiaAuth(loginAttempt);
		
		authenticate(new FutureCallback<IAuthenticatable>(){

			@Override
			public void onSuccess(IAuthenticatable result) {
				futureCallback.onSuccess("success");
			}

			@Override
			public void onFailure(Throwable t) {
				futureCallback.onFailure(t);
			}
			
		});
	}

	/**
	 * @deprecated This method is deprecated. Make a call to {@link #deauthenticate(FutureCallback)}  instead.
	 */
	@Override
	@Deprecated
	public synchronized void deauthenticateUser(final FutureCallback<String> futureCallback) throws RemoteRequestException {
		deauthenticate(new FutureCallback<Void>(){

			@Override
			public void onSuccess(Void result) {
				futureCallback.onSuccess("success");
			}

			@Override
			public void onFailure(Throwable t) {
				futureCallback.onFailure(t);
			}
			
		});		
	}

	/**
	 * The checks run in a fixed order: no role map, unauthenticated, generic authenticated role,
	 * empty map, then the user's own roles. The method returns true or throws, never false.
	 */
	@Override
	public Boolean isAuthorized(IAuthorizable objectRequiringAuthorization, AllowedAction action) throws UnauthorizedException {
		Map<String, Role> allowedRoles = objectRequiringAuthorization.getRoles();
		// No roles defined, no auth required
		if (allowedRoles == null)
			return true;
		
		// If not authenticated, then they can only be an unauthenticated user
		if (this.getIsAuthenticated() == false){
			// check for unauthenticated user roles
			Role unauthenticatedUserRole = allowedRoles.get("Unauthenticated Default");
			if (unauthenticatedUserRole != null){
				if (unauthenticatedUserRole.getPermissionForAction(action)== true)
					return true;
			}
			throw new UnauthorizedException("Requires authentication! The role Unauthenticated Default does not grant ");
		}
		
		// NOTE: From here on, the user is set as logged in.
		
		// If the authenticated, but they are not assigned to any roles
		// check for role without a role requirements
		Role genericRole = allowedRoles.get("Authenticated Without Role Default");
		if (genericRole != null) {
			if (genericRole.getPermissionForAction(action)== true)
				return true;				
		}

				
		// If authenticated and there is nothing allowed, then there is nothing
		// more to check, so the user is authorized.
		if (allowedRoles.isEmpty()){
			return true;
		}
		
		AuthManager.log.info("Allowed roles for object are: ");
		for (Map.Entry<String, Role> role : allowedRoles.entrySet()){
			AuthManager.log.info("role: " + role.getKey());
			AuthManager.log.info("read: " + role.getValue().getCanRead());
			AuthManager.log.info("create: " + role.getValue().getCanCreate());
			AuthManager.log.info("update: " + role.getValue().getCanUpdate());
			AuthManager.log.info("delete: " + role.getValue().getCanDelete());
		}
		
		if (mAuthenticatableObject.getRoles() == null){
			throw new UnauthorizedException("Not authorized! No roles on the authenticatable object are defined.");
		}
		
		// Loop through the roles the user belongs to
		// and see if one of them matches an allowed role
		for (Role userRole : mAuthenticatableObject.getRoles().values()){
			// NOTE: If a role is not in the list, then it is not allowed
			// any CRUD on it
			AuthManager.log.info("Checking user role: " + userRole.getName());
			// Roles are matched by name only. A user role missing from the allowed map grants
			// nothing.
			Role rule = allowedRoles.get(userRole.getName());
			if (rule != null && rule.getPermissionForAction(action)== true){
				return true;
			}
		}
		
		throw new UnauthorizedException("Not authorized! There's no Authenticated Without Role Default or other roles available granting: " + action.name());
	}
	
	public Boolean isAuthorized(Class<? extends RemoteObject> clazz, AllowedAction action) throws UnauthorizedException{
		try {
			// An instance is created only to read its role map, so the class needs an accessible
			// no-arg constructor. A class that does not implement IAuthorizable fails with
			// ClassCastException, which is not converted.
			return this.isAuthorized((IAuthorizable) clazz.newInstance(), action);
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new UnauthorizedException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new UnauthorizedException(e.getMessage(), e);
		}
	}

	/** 
	 * @deprecated This method is deprecated.
	 */
	@Override
	@Deprecated
	public Class<? extends RemoteObject> getAuthenticatableObjectClazz() {
		return mAuthenticatableObjectClazz;
	}

	/** 
	 * @deprecated This method is deprecated.
	 */
	@Override
	@Deprecated
	public void setAuthenticatableObjectClazz(
			Class<? extends RemoteObject> clazz) {
		mAuthenticatableObjectClazz = clazz;
		try {
			// Any failure is ignored, and the previous authenticatable object stays in place.
			this.mAuthenticatableObject = (IAuthenticatable) this.mAuthenticatableObjectClazz
					.newInstance();
		} catch (Exception e) {
		}
	}
	
	public static class Builder {
		
		/**
		 * Static and keyed by class, so every Builder for the same class configures one shared
		 * AuthManager. Params and headers accumulate across Builders and are never cleared. A null
		 * class is also a valid key.
		 */
		private static final Map<Class<? extends RemoteObject>, AuthManager> mAuthManagerInstances = new HashMap<Class<? extends RemoteObject>, AuthManager>();
		
		private Class<? extends RemoteObject> mClazz;
		private AuthManager mAuthManager;
		
		public Builder(){
			this(Config.getInstance().getAuthenticatableObjectClazz());
		}
		
		public Builder(Class<? extends RemoteObject> clazz){
			mClazz = clazz;
			
			// One shared AuthManager per authenticatable class
			if (mAuthManagerInstances.containsKey(mClazz)){
				mAuthManager = mAuthManagerInstances.get(mClazz);
			} else {
				mAuthManager = new AuthManager();
				try {
					// With a null class the manager is still cached, but it has no template object
					// to deserialize into.
					if (mClazz == null)
						log.error("The clazz is null");
					else
						mAuthManager.mAuthenticatableObject = (IAuthenticatable) mClazz.newInstance();
				} catch (ClassCastException e){
					throw new SilentRemoteRequestException("Auth object must be an instance of IAuthenticatable");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mAuthManagerInstances.put(mClazz, mAuthManager);
			}
		}

		/**
		 * Sets the username and password values
		 * 
		 * @param username username value
		 * @param password password value
		 * @return auth manager builder
		 */
		public Builder useBraneNiaAuth(String username, String password){
			return useBraneNiaAuth(username, password, Config.getInstance().getAuthUsernameField(), Config.getInstance().getAuthPasswordField());
		}
		
		/**
		 * 
		 * @param username username value
		 * @param password password value
		 * @param usernameField username field name
		 * @param passwordField password field name
		 * @return auth manager builder
		 */
		public Builder useBraneNiaAuth(String username, String password, String usernameField, String passwordField){
			mAuthManager.mParams.put(usernameField, username);
			mAuthManager.mParams.put(passwordField, password);
			mAuthManager.mHeaders.put("Content-type", "application/x-www-form-urlencoded");
			
			return this;
		}
		
		/**
		 * BraneNia object contains auth properties
		 * 
		 * @param robj remote object
		 * @return auth manager builder
		 */
		public Builder useBraneNiaAuth(RemoteObject robj) {
			return useBraneNiaAuth(robj, true);
		}
		
		/**
		 * BraneNia object contains auth properties
		 * 
		 * @param robj remote object
		 * @param underscoreFields underscores the params put into the authenticationparameters
		 * @return auth manager builder
		 */
		public Builder useBraneNiaAuth(RemoteObject robj, boolean underscoreFields){
			// Only fields declared directly on the object's class are read, not inherited ones.
			// Only private fields with @Expose and a public getter named "get" plus the camelized
			// field name are sent.
			Field[] allFields = robj.getClass().getDeclaredFields();

			for (Field field : allFields) {
				if (field.getAnnotation(Expose.class) != null){
					if (Modifier.isPrivate(field.getModifiers()) == true){
						Method method;
						try {
							method = robj.getClass().getMethod("get" + Inflector.camelize(field.getName(),true));
                            Object result = method.invoke(robj);
							// Null getter results are skipped, so an unset property adds no
							// parameter.
							if (result != null && field.getName() != null){
                                String paramName = field.getName();
                                if(underscoreFields) {
                                    paramName = Inflector.underscore(paramName);
                                }
								mAuthManager.mParams.put(paramName, result.toString());
                            }
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			// Put overwrites the key, so the form content type replaces any earlier value set
			// under the same key.
			mAuthManager.mHeaders.put("Content-type", "application/x-www-form-urlencoded");
			return this;
		}
		
		/**
		 * Uses basic auth credentials.
		 * 
		 * @param username username
		 * @param password password
		 * @return auth manager builder
		 */
		public Builder useBasicAuth(String username, String password){
			String userpass = username + ":" + password;
            // For example, "a" and "b" give "a:b", which becomes "Basic YTpi". getBytes() uses the
            // platform default charset.
            String basicAuth = "Basic " + new String(Base64.encodeBase64(userpass.getBytes()));
            mAuthManager.mHeaders.put("Authorization", basicAuth);
            
            return this;
		}
		
		/**
		 * Sets the HTTP method
		 * 
		 * @param method method type
		 * @return auth manager builder
		 */
		public Builder setHttpMethod(String method){
			mAuthManager.mMethod = method;
			
			return this;
		}
		
		/**
		 * Sets the URL
		 * 
		 * @param authUrl Auth URL
		 * @return Auth Manager's Builder
		 * @throws URISyntaxException
		 */
		public Builder setAuthUrl(String authUrl) throws URISyntaxException {
			return setAuthUrl(new URI(authUrl));
		}
		
		/**
		 * Sets the URL
		 * 
		 * @param authUrl Auth URL
		 * @return Auth Manager's Builder
		 */
		public Builder setAuthUrl(URI authUrl) {
			mAuthManager.mAuthUrl = authUrl;
			
			return this;
		}
		
		/**
		 * Sets the URL
		 * 
		 * @param deauthUrl DeAuth URL
		 * @return Auth Manager's Builder
		 * @throws URISyntaxException
		 */
		public Builder setDeauthUrl(String deauthUrl) throws URISyntaxException {
			return setDeauthUrl(new URI(deauthUrl));
		}
		
		/**
		 * Sets the URL
		 * 
		 * @param deauthUrl DeAuth URL
		 * @return Auth Manager's Builder
		 */
		public Builder setDeauthUrl(URI deauthUrl) {
			mAuthManager.mDeauthUrl = deauthUrl;
			
			return this;
		}

		/**
		 * Any headers you want to send as a string
		 * 
		 * @param key
		 * @param value
		 * @return Auth Manager's Builder
		 */
		public Builder addHeader(String key, String value) {
			mAuthManager.mHeaders.put(key, value);

			return this;
		}

		/**
		 * Any additional parameters you want to send as a string
		 * 
		 * @param key
		 * @param value
		 * @return Auth Manager's Builder
		 */
		public Builder addParameter(String key, String value) {
			mAuthManager.mParams.put(key, value);

			return this;
		}
		

		/**
		 * 
		 * @return Returns AuthManager
		 */
		public AuthManager build() {
			// This returns the shared cached instance, not a fresh copy.
			return mAuthManager;
		}
	}
}
