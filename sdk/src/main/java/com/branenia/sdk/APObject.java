/*
 * Adds a local cache layer to RemoteObject's fetch, query, save and delete for model classes. The
 * static fetch and query methods send remote requests; when a cache manager has been set, each
 * query also stores an IAPCachedRequest record and links every returned object to it inside one
 * DAO session transaction. The background variants first read cached results by reflecting on a
 * static predicate method of the model class and return them at once, while an extra cache
 * callback stores the fresh remote results when they arrive. Instance save and delete build a
 * POST, PUT or DELETE request through the class's router adapter, interpolate it and send it.
 * QueryScopeBuilder turns scope, params, offset and limit into the query string used both for
 * requests and as the cache key.
 */
package com.branenia.sdk;

import com.branenia.rails_droid.CopyException;
import com.branenia.rails_droid.IAPFutureCallback;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.RemoteRequestResult;
import com.branenia.rails_droid.Utilities;
import com.branenia.rails_droid.http.RequestMethod;
import com.branenia.rails_droid.http.RouterAdapter;
import com.branenia.sdk.cache.IAPCachedRequest;
import com.branenia.sdk.cache.ICacheManager;
import com.branenia.sdk.callbacks.APNonUICallback;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.http.HttpAdapter;
import com.branenia.sdk.query.QueryField;
import com.branenia.sdk.query.QueryScope;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class APObject extends RemoteObject implements IAPObject {
	
	private static Log log = LogFactory.getLog(APObject.class);
	
	private static DateTimeFormatter fmt = DateTimeFormat.forPattern( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
	
	/**
	 * Shared by every model class; while it is null, each cache branch below is skipped and the
	 * background methods return only an empty list or null.
	 */
	private static ICacheManager cacheManager;
	
	/**
	 * Must be called before fetches or queries whose results should be cached, because each method
	 * reads the field once at call time; passing null turns caching off again.
	 */
	public static void setCacheManager(ICacheManager mgr) {
		cacheManager = mgr;
	}
	
	/**
	* Fetches an item by objectId
	* @throws RemoteRequestException 
	*/
	public static <T extends RemoteObject> T fetch(String objectId, Class<T> clazz) throws RemoteRequestException{
		T object = null;		
		try {
			// The cast below assumes clazz is an APObject subclass, because saveInCache is
			// declared here; the object is handed to saveInCache with a null query whether or not
			// a cache manager is set.
			object = RemoteObject.<T>fetch(objectId, clazz);
			((APObject)object).saveInCache(null);
		} catch (RemoteRequestException exception) {
			throw exception;
		}
		return object;
	}
	
	/**
	 * Sends the interpolated request into a result holder and returns its item; nothing is written
	 * to the cache on this path.
	 */
	public static <T extends RemoteObject> T fetch(RemoteRequest remoteRequest, Class<T> clazz) throws RemoteRequestException {
		RemoteRequestResult<T> result = new RemoteRequestResult<T>(null);
		RemoteObject.request(clazz, Utility.interpolateRemoteRequest(remoteRequest), "", result);
		return result.getItem();
	}
	
	/**
	 * Fetches an item by objectId in the background
	 */
	public static <T extends RemoteObject> T fetchInBackground(String objectId, Class<T> clazz, IAPFutureCallback<T> futureCallback) {
		// Runs after the remote fetch succeeds and stores the object through saveInCache; on
		// failure it only logs, because the caller's futureCallback is notified separately.
		IAPFutureCallback<T> cacheCallback = new APNonUICallback<T>() {
	    	@Override
	    	public void finished(T object, Throwable ex) {
	    		if (ex == null) {
	    			((APObject)object).saveInCache(null);
	    		} else {
	    			log.error("Unable to persist object into cache.");
					ex.printStackTrace();
	    		}
	    	}
	    };
	    
		// Stays empty when there is no cache manager or reflection fails, which makes the method
		// return null.
		List<T> objects = new ArrayList<T>();
		
		try {
			if (cacheManager != null) {
				// The model class must declare a public static
				// fetchInCacheWithObjectIdPredicate(String), since it is invoked with a null
				// receiver. If it throws or is missing, the callback gets the exception and no
				// background fetch is started.
				Method m = clazz.getMethod("fetchInCacheWithObjectIdPredicate", new Class[] {String.class});
				objects = (List<T>)m.invoke(null, new Object[] {objectId});
				// The cache callback goes in the extra-callback array, so the caller's
				// futureCallback is still the one that receives the remote result.
				RemoteObject.fetchInBackground(objectId, clazz, futureCallback, new IAPFutureCallback[] {cacheCallback});
			} else {
				RemoteObject.fetchInBackground(objectId, clazz, futureCallback, new IAPFutureCallback[0]);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		}
		
		// The caller gets the first cached match right away, or null; the fresh object arrives
		// later through futureCallback.
		return objects.isEmpty() ? null : objects.get(0);
	}
	
	/**
	 * Query with scope and params
	 * @throws RemoteRequestException 
	 */
	public static <T extends APObject> List<T> query(String scope, Map<String, String> params, Integer offset, Integer limit, Class<T> clazz) throws RemoteRequestException {
		final QueryScopeBuilder<T> q = new QueryScopeBuilder<T>(clazz, scope, params, offset, limit);
		final String query = q.build();
		// Blocks until the remote query completes; a RemoteRequestException propagates before
		// anything is cached.
		final List<T> objects = RemoteObject.fetchWithQuery(query, clazz);
		if (cacheManager != null && cacheManager.getDAOSession() != null) {
			// The request record and all object links are written in one transaction, so the cache
			// does not keep a record without its objects.
			cacheManager.getDAOSession().runInTx(new Runnable() {
				@Override
				public void run() {
					IAPCachedRequest request = cacheManager.createAPCachedRequest();	
					request.setScope(scope);
					request.setParameter(query);
					request.set_cacheUpdatedAt(new Date());
					// Type is the lowercase simple class name, so a class Book is stored under
					// "book".
					request.setType(clazz.getSimpleName().toLowerCase());
					cacheManager.saveAPCachedRequest(request);
					for (T object : objects) {
						cacheManager.saveInCacheWithRequest(clazz, object, request);
					}
				}
			});
		}
		return objects;
	}
	
	public static <T extends APObject> List<T> query(RemoteRequest remoteRequest, 
			Integer offset, Integer limit, Class<T> clazz) throws RemoteRequestException {
		// The query string comes from the request before interpolation and is used only as the
		// cache parameter; offset and limit reach only this string, because the request actually
		// sent is the interpolated one.
		final QueryScopeBuilder<T> q = new QueryScopeBuilder<T>(clazz, remoteRequest.getQuery(), remoteRequest.getParameters(), offset, limit);
		final String query = q.build();
		final RemoteRequestResult<List<T>> result = new RemoteRequestResult(List.class);

		final RemoteRequest interpolatedRemoteRequest = Utility.interpolateRemoteRequest(remoteRequest);
		
		RemoteObject.request(clazz, interpolatedRemoteRequest, "", result);
		
		if (cacheManager != null && cacheManager.getDAOSession() != null) {
			cacheManager.getDAOSession().runInTx(new Runnable() {
				@Override
				public void run() {
					IAPCachedRequest request = cacheManager.createAPCachedRequest();	
					request.setScope(interpolatedRemoteRequest.getQuery());
					request.setParameter(query);
					request.set_cacheUpdatedAt(new Date());
					request.setType(clazz.getSimpleName().toLowerCase());
					cacheManager.saveAPCachedRequest(request);
					
					// A null result still leaves the saved request record, with no objects linked
					// to it.
					if (result.getItem() == null) {
						return;
					}
					
					for (T object : result.getItem()) {
						cacheManager.saveInCacheWithRequest(clazz, object, request);
					}
				}
			});
		}
		
		return result.getItem();
	}
	
	/**
	 * Query with scope and params in background
	 *  @deprecated Replaced by {@link #queryInBackground(com.branenia.rails_droid.RemoteRequest, java.lang.Integer, java.lang.Integer, java.lang.Class, com.branenia.rails_droid.IAPFutureCallback) }
	 */
	@Deprecated
	public static <T extends APObject> List<T> queryInBackground(String scope, Map<String, String> params, Integer offset, Integer limit,
			Class<T> clazz,  IAPFutureCallback<List<T>> futureCallback) {
		QueryScopeBuilder<T> q = new QueryScopeBuilder<T>(clazz, scope, params, offset, limit);
		final String query = q.build();
		
		// Uses cacheManager without a null check; this is safe only because the callback is passed
		// on only in the branch where cacheManager is non-null.
		IAPFutureCallback<List<T>> cacheCallback = new APNonUICallback<List<T>>() {
	    	@Override
	    	public void finished(final List<T> objects, Throwable ex) {
	    		if (ex == null) {
	    			// The record is built outside the transaction but saved only when a DAO
	    			// session exists; without a session the fresh results are not cached.
	    			final IAPCachedRequest request = cacheManager.createAPCachedRequest();	
					request.setScope(scope);
					request.setParameter(query);
					request.set_cacheUpdatedAt(new Date());
					request.setType(clazz.getSimpleName().toLowerCase());
					
					if (cacheManager.getDAOSession() != null) {
						cacheManager.getDAOSession().runInTx(new Runnable() {
		    				@Override
							public void run() {							
								cacheManager.saveAPCachedRequest(request);
								for (T object : objects) {
					    			cacheManager.saveInCacheWithRequest(clazz, object, request);
					    		}
							}
		    			});
					}
	    		}
	    	}
	    };
	    List<T> objects = new ArrayList<T>();
	    
	    try {
			if (cacheManager != null) {
				// The cache lookup uses the raw scope and params rather than the built query
				// string, so the model's predicate must match on those.
				Method m = clazz.getMethod("fetchInCacheWithParameterPredicate", new Class[] {String.class, Map.class});
				objects = (List<T>)m.invoke(null, new Object[] {scope, params});
				if (Config.DEBUG_MODE) { log.info("Cache: " + clazz.getName() + ", retrieved " + objects.size()); }
				// The remote query runs with the built string, including paging, while the cached
				// list is returned straight away.
				fetchWithQueryInBackground(query, clazz, futureCallback, new IAPFutureCallback[] {cacheCallback});
			} else {
		    	fetchWithQueryInBackground(query, clazz, futureCallback, new IAPFutureCallback[0]);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		}
		
		return objects;
	}
	
	public static <T extends APObject> List<T> queryInBackground(RemoteRequest remoteRequest, 
			Integer offset, Integer limit, Class<T> clazz, IAPFutureCallback<List<T>> futureCallback) {
		// Stays null without a cache manager, which sends control to the uncached branch below.
		IAPFutureCallback<List<T>> cacheCallback = null;
		final RemoteRequest interpolatedRemoteRequest = Utility.interpolateRemoteRequest(remoteRequest);
		
		if (cacheManager != null) {
			cacheCallback = new APNonUICallback<List<T>>() {
				// The query string is built when the callback is created, from the interpolated
				// request, unlike the synchronous query, which uses the request before
				// interpolation.
				QueryScopeBuilder<T> q = new QueryScopeBuilder<T>(clazz, interpolatedRemoteRequest.getQuery(), interpolatedRemoteRequest.getParameters(), offset, limit);
				final String query = q.build();
				@Override
				public void finished(final List<T> objects, Throwable ex) {
		    		if (ex == null) {
		    			final IAPCachedRequest request = cacheManager.createAPCachedRequest();	
						request.setScope(interpolatedRemoteRequest.getQuery());
						request.setParameter(query);
						request.set_cacheUpdatedAt(new Date());
						request.setType(clazz.getSimpleName().toLowerCase());
						
						if (cacheManager.getDAOSession() != null) {
							cacheManager.getDAOSession().runInTx(new Runnable() {
			    				@Override
								public void run() {							
									cacheManager.saveAPCachedRequest(request);
									for (T object : objects) {
						    			cacheManager.saveInCacheWithRequest(clazz, object, request);
						    		}
								}
			    			});
						}
		    		}
			    }
			};
		}
		
		final RemoteRequestResult<List<T>> result = new RemoteRequestResult(List.class);
		
		List<T> objects = new ArrayList<T>();
		
		try {
			// Both conditions fail together, since cacheCallback is set only when cacheManager is
			// non-null.
			if (cacheManager != null && cacheCallback != null) {
				Method m = clazz.getMethod("fetchInCacheWithParameterPredicate", new Class[] {String.class, Map.class});
				// Looks up cached objects with the interpolated query and parameters through the
				// model's static fetchInCacheWithParameterPredicate.
				objects = (List<T>)m.invoke(null, new Object[] {interpolatedRemoteRequest.getQuery(), interpolatedRemoteRequest.getParameters()});
				if (Config.DEBUG_MODE) { log.info("Cache: " + clazz.getName() + ", retrieved " + objects.size()); }
				RemoteObject.requestInBackground(clazz, "", interpolatedRemoteRequest, result, futureCallback, new IAPFutureCallback[] {cacheCallback});
			} else {
				RemoteObject.requestInBackground(clazz, "", interpolatedRemoteRequest, result, futureCallback, new IAPFutureCallback[0]);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		} catch (RemoteRequestException e) {
			e.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(e);
		}
		
		return objects;
	}
	
	public static <T extends APObject> List<T> queryInBackground(RemoteRequest remoteRequest, 
			Class<T> clazz, IAPFutureCallback<List<T>> futureCallback) {
		// With null offset and limit, the cache parameter string gets no paging suffix.
		return queryInBackground(remoteRequest, null, null, clazz, futureCallback);
	}
	
	/*
	 * Perform aggregation query with scope and params
	 * @throws RemoteRequestException 
	 */
	public static <T extends APObject> String aggregateQuery(String scope, Map<String, String> params, Class<T> clazz) throws RemoteRequestException {
		QueryScopeBuilder<T> q = new QueryScopeBuilder<T>(clazz, scope, params);
		// Builds the query without offset or limit, casts the raw single result to String, and
		// caches nothing.
		return (String) RemoteObject.fetchRawSingleResultWithQuery(q.build(), clazz);
	}
	
	/**
	 * Perform aggregation query with scope and params in background
	 */
	public static <T extends APObject> void aggregateQueryInBackground(String scope, Map<String, String> params, 
			Class<T> clazz, IAPFutureCallback<String> futureCallback) {
		QueryScopeBuilder<T> q = new QueryScopeBuilder<T>(clazz, scope, params);
		// The aggregate value reaches futureCallback as a String; no cache callback is added.
		RemoteObject.fetchRawSingleResultWithQueryInBackground(q.build(), clazz, futureCallback);
	}
	
	/**
	 * Does nothing when no cache manager is set.
	 */
	public static void deleteAllInCache() {
		if (cacheManager != null) {
			cacheManager.deleteAllInCache();
		}
	}
	
	/**
	 * Subclasses decide how an object is stored and linked to a cached query record; the query
	 * methods call this through the cache manager.
	 */
	public abstract void saveInCacheWithRequest(IAPCachedRequest request);
	
	/**
	 * The fetch paths in this class always pass null as the query.
	 */
	public abstract void saveInCache(String query);
	
	/** Saves the object in the remote data store
	* @throws RemoteRequestException */
	public void save() throws RemoteRequestException{
		RemoteRequest.RemoteRequestBuilder remoteRequestBuilder = null; 
		
		// A null or empty objectId means the object is new and is created with POST; any other id
		// updates it with PUT, so an id of "" is treated as new.
		if (getObjectId() == null || getObjectId().toString().isEmpty()) {
			remoteRequestBuilder = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(this.getClass()).createRemoteRequestBuilder(RequestMethod.POST, this.getClass());
		} else {
			remoteRequestBuilder = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(this.getClass()).createRemoteRequestBuilder(RequestMethod.PUT, this.getClass());
		}
		
		RemoteRequest remoteRequest = remoteRequestBuilder.createRemoteRequest();
		
		// The context is set before interpolation, so interpolateRemoteRequest receives the
		// request carrying this object.
		remoteRequest.setContext(this);				
		
		remoteRequest = Utility.interpolateRemoteRequest(remoteRequest);
		

		save(remoteRequest);

	}
	
	/**
	 * Sends the request, then shallow-copies the server's returned item into this object so that
	 * its fields reflect the response.
	 */
	public void save(RemoteRequest remoteRequest) throws RemoteRequestException {
		RemoteRequestResult result = new RemoteRequestResult(this.getClass());
		request(this.getClass(), remoteRequest, "", result);
		
		try {
			Utilities.shallowCopyObjects(this, result.getItem());
		} catch (CopyException e) {
			// A failed copy is only printed, and save still returns normally.
			e.printStackTrace();
		}
	}
	
	/** Saves the object in the remote data store in the background */	
	public void saveInBackground(IAPFutureCallback<?> futureCallback) {
		RemoteRequest.RemoteRequestBuilder remoteRequestBuilder = null; 
		
		if (getObjectId() == null || getObjectId().toString().isEmpty()) {
			remoteRequestBuilder = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(this.getClass()).createRemoteRequestBuilder(RequestMethod.POST, this.getClass());
		} else {
			remoteRequestBuilder = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(this.getClass()).createRemoteRequestBuilder(RequestMethod.PUT, this.getClass());
		}
		
		RemoteRequest remoteRequest = remoteRequestBuilder.createRemoteRequest();
		
		remoteRequest.setContext(this);
		
		remoteRequest = Utility.interpolateRemoteRequest(remoteRequest);
		
		final RemoteRequestResult result = new RemoteRequestResult(this.getClass());
		try {
			// No cache callbacks are added, so a background save does not touch the local cache.
			requestInBackground(this.getClass(), "", remoteRequest, result, futureCallback, new IAPFutureCallback[0]);
		} catch (RemoteRequestException ex) {
			ex.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(ex);
		}
	}
	
	@Override
	public void reload() throws RemoteRequestException {
		// Delegates to RemoteObject without refreshing the local cache.
		super.reload();
	}
	
	
	/**
	 * Sends a DELETE for this object and does not remove its cached copy.
	 */
	public void delete() throws RemoteRequestException {
		RemoteRequest.RemoteRequestBuilder remoteRequestBuilder = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(this.getClass()).createRemoteRequestBuilder(RequestMethod.DELETE, this.getClass());
		RemoteRequest remoteRequest = remoteRequestBuilder.createRemoteRequest();
		remoteRequest.setContext(this);
		
		remoteRequest = Utility.interpolateRemoteRequest(remoteRequest);
		
		RemoteRequestResult result = new RemoteRequestResult(this.getClass());
		request(this.getClass(), remoteRequest, "", result);
	}
	
	public void deleteInBackground(IAPFutureCallback<?> futureCallback) {
		RemoteRequest.RemoteRequestBuilder remoteRequestBuilder = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(this.getClass()).createRemoteRequestBuilder(RequestMethod.DELETE, this.getClass());
		RemoteRequest remoteRequest = remoteRequestBuilder.createRemoteRequest();
		remoteRequest.setContext(this);
		
		remoteRequest = Utility.interpolateRemoteRequest(remoteRequest);
		
		final RemoteRequestResult result = new RemoteRequestResult(this.getClass());
		try {
			// Errors raised while starting the request go to futureCallback instead of being
			// thrown.
			requestInBackground(this.getClass(), "", remoteRequest, result, futureCallback, new IAPFutureCallback[0]);
		} catch (RemoteRequestException ex) {
			ex.printStackTrace();
			if (futureCallback != null) futureCallback.onFailure(ex);
		}
	}
	
	/**
	 * Holds the query inputs and turns them into a query string; the fields are package-visible
	 * and the setters return this for chaining.
	 */
	public static class QueryScopeBuilder<T extends IAPObject> {
		Class<T> clazz;
		/**
		 * Format pattern for QueryScope and QueryField; "%s" is the default when the router
		 * supplies no prefix.
		 */
		String prefix;
		String scope;
		Map<String, String> params;
		Integer offset = null;
		Integer limit = null;
		
		public QueryScopeBuilder(Class<T> clazz) {
			this(clazz, null, null, null, null);
		}
		
		public QueryScopeBuilder(Class<T> clazz, String scope, Map<String, String> params) {
			this(clazz, scope, params, null, null);
		}
		
		/**
		 * The prefix is resolved once here from the class's router adapter, so changing scope or
		 * params later leaves it unchanged.
		 */
		public QueryScopeBuilder(Class<T> clazz, String scope, Map<String, String> params, Integer offset, Integer limit) {
			this.clazz = clazz;
			this.scope = scope;
			this.params = params;
			this.offset = offset;
			this.limit = limit;
			
			RouterAdapter routerAdapter = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(clazz);
			
			if (routerAdapter instanceof HttpAdapter) {
				String routerQueryPrefix = ((HttpAdapter) routerAdapter).getQueryPrefix();
				// A null or empty prefix from an HttpAdapter falls back to "%s", the same value
				// used for any other adapter.
				prefix = (routerQueryPrefix != null && !routerQueryPrefix.isEmpty()) ? routerQueryPrefix : "%s";
			} else {
				prefix = "%s";
			}
		}
		
		public QueryScopeBuilder offset(Integer offset) {
			this.offset = offset;
			return this;
		}
		
		public QueryScopeBuilder limit(Integer limit) {
			this.limit = limit;
			return this;
		}
		
		public QueryScopeBuilder scope(String scope) {
			this.scope = scope;
			return this;
		}
		
		/**
		 * Despite the overloaded name, this sets the params map and leaves scope unchanged.
		 */
		public QueryScopeBuilder scope(Map<String, String> params) {
			this.params = params;
			return this;
		}
		
		/**
		 * Strict mode is read from Config on every call, so the same builder can give different
		 * strings if that setting changes between calls.
		 */
		public String build() {
			String query = "";
			
			// In non-strict mode the query is built directly. In strict mode the model must
			// provide a public static getQueryScopes(); if reflection fails, build() throws
			// IllegalStateException.
			if (!Config.getInstance().getStrictQueryFieldCheck()) {
				query = QueryScope.toQueryString(prefix, scope, params);
			} else {
				try {
					// A null parameter-type array looks up a no-argument method, and invoking it
					// with a null receiver requires it to be static.
					Method m = clazz.getMethod("getQueryScopes", (Class<?>[])null);
					Map<String, QueryScope> scopes = (Map<String, QueryScope>)m.invoke(null, (Object[])null);
					// In strict mode the scope and params are checked against the model's declared
					// scopes before the string is built.
					query = QueryField.processQueryFields(prefix, scope, scopes, params);
				} catch (SecurityException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				} 
			}
			
			// Paging is appended only when both values are set: offset 20 and limit 10 add
			// "&offset=20&limit=10", while a limit alone adds nothing.
			if (offset != null && limit != null) {
				query += "&offset=" + offset + "&limit=" + limit;
			}
			return query;
		}
	}
}
