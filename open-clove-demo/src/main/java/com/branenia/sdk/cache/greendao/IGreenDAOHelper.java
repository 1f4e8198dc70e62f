package com.branenia.sdk.cache.greendao;

import com.branenia.localhost.open_clove_demo.dao.APObject;
import com.branenia.sdk.cache.IAPCachedRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-model cache operations. Two APObject types meet here. The unqualified APObject is the dao
 * entity base, while com.branenia.sdk.APObject is the SDK model, passed in as rawObject or
 * returned by the fetch methods.
 */
interface IGreenDAOHelper {

    <T extends com.branenia.sdk.APObject> List<T> loadAllInCache();

    <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithScopePredicate(String scope, Map<String, String> normalizedPredicates, Integer offset, Integer limit);

    <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithPredicates(Map<String, String> normalizedPredicates);

    <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithAPCachedRequestPredicate(IAPCachedRequest cachedRequest);

    <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithIds(Set<Long> ids);

    <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithObjectIdPredicate(String backendID);

    void deleteAllInCacheWithScopePredicate(String scopeName);

    void deleteAllInCacheWithObjectIdPredicate(String backendID);

    Long insertObject(APObject object);

    void updateObject(com.branenia.sdk.APObject rawObject);

    APObject createObject(com.branenia.sdk.APObject rawObject);

    List<? extends APObject> getObjectsByObjectId(com.branenia.sdk.APObject rawObject);

    void updateEachObject(APObject object, IAPCachedRequest cachedRequest, List<? extends APObject> objects);

}
