/*
 * Declares the local cache of APObjects: configuration and the ORM lifecycle, cached-request
 * records, and typed saves, updates, fetches and deletes. These select objects by object id,
 * scope, query parameters, a cached request or raw predicates.
 */
package com.branenia.sdk.cache;

import android.content.Context;

import com.branenia.sdk.APObject;

import java.util.List;
import java.util.Map;

/**
 * The local cache of APObjects. Until setupOrm has run, or after disableOrm, the cache is empty:
 * reads return empty lists and writes are skipped.
 */
public interface ICacheManager {

	/**
	 * The database name and Android context configure the store that setupOrm opens.
	 */
	void setDatabaseName(String databaseName);

	void setAndroidContext(Context context);

	void setupOrm(DBStoreType type);

	/**
	 * Afterwards getDAOSession returns null and the cache reads as empty again.
	 */
	void disableOrm();

	/** Null while the ORM is not set up. */
	IDAOSession getDAOSession();

	/**
	 * Returns a blank record to fill through its setters and then persist with
	 * saveAPCachedRequest; saveInCacheWithRequest and fetchInCacheWithAPCachedRequestPredicate
	 * take such records.
	 */
	IAPCachedRequest createAPCachedRequest();

	void saveAPCachedRequest(IAPCachedRequest request);

	<T extends APObject> void saveInCache(Class<T> clazz, T object, String scope);

	<T extends APObject> void saveInCacheWithRequest(Class<T> clazz, T object, IAPCachedRequest request);

	<T extends APObject> void updateInCache(Class<T> clazz, T object);

	<T extends APObject> List<T> loadAllInCache(Class<T> clazz);

	<T extends APObject> List<T> fetchInCacheWithObjectIdPredicate(Class<T> clazz, String objectId);

	<T extends APObject> List<T> fetchInCacheWithParameterPredicate(Class<T> clazz, String scope, Map<String, String> params);

	<T extends APObject> List<T> fetchInCacheWithScopePredicate(Class<T> clazz, String scope, Map<String, String> params, Integer offset, Integer limit);

	<T extends APObject> List<T> fetchInCacheWithAPCachedRequestPredicate(Class<T> clazz, IAPCachedRequest request);

	<T extends APObject> List<T> fetchInCacheWithLatestAPCachedRequestPredicate(Class<T> clazz, String scope, Map<String, String> params, Integer offset, Integer limit);

	<T extends APObject> List<T> fetchInCacheWithPredicates(Class<T> clazz, Map<String, String> predicates);

	<T extends APObject> void deleteAllInCacheWithObjectIdPredicate(Class<T> clazz, String objectId);

	<T extends APObject> void deleteAllInCacheWithScopePredicate(Class<T> clazz, String scope);

	/**
	 * Unlike the other deletes, it takes no class or predicate.
	 */
	void deleteAllInCache();
}
