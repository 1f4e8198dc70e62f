package com.branenia.sdk.cache;

import java.util.Date;

/**
 * A cached query: the scope and query string a list of objects came from. getRaw returns the
 * ORM's entity.
 */
public interface IAPCachedRequest {

	void setScope(String scope);

	void setParameter(String parameter);

	void set_cacheUpdatedAt(Date cacheUpdatedAt);

	void setType(String type);

	Object getRaw();
}
