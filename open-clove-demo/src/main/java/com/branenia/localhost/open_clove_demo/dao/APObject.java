/*
 * Abstract base for cached dao entities, declaring accessors for a local numeric id, a backend
 * object id string, a scope, a linked cached request and a cache update time.
 */
package com.branenia.localhost.open_clove_demo.dao;

import java.util.Date;

public abstract class APObject {
    public abstract String getObjectId();
    public abstract void setObjectId(String object_id);
    public abstract Long getId();
    public abstract void setId(Long id);
    public abstract void setScope(String scope);
    public abstract void setAPCachedRequest(APCachedRequest request);
    public abstract Date get_cacheUpdatedAt();
    public abstract void set_cacheUpdatedAt(Date update_at);
}
