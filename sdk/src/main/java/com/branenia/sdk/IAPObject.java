package com.branenia.sdk;

import com.branenia.sdk.cache.IAPCachedRequest;

/**
 * A remote model whose objects can be mirrored into the local cache.
 */
public interface IAPObject {

	void saveInCache(String query);

	void saveInCacheWithRequest(IAPCachedRequest request);
}
