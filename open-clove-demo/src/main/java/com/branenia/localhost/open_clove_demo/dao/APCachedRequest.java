/*
 * Holds one row of the APCACHED_REQUEST table, which APCachedRequestDao writes and reads column by
 * column. It is handed around as an IAPCachedRequest, and getRaw returns the same object so
 * callers can cast back to this class.
 */
package com.branenia.localhost.open_clove_demo.dao;

import com.branenia.sdk.cache.IAPCachedRequest;

import java.util.Date;

/**
 * One cached query: its scope, its query string and the model type it returned.
 */
public class APCachedRequest implements IAPCachedRequest {

    /**
     * Null until the row is inserted; APCachedRequestDao.updateKeyAfterInsert then sets it to the
     * SQLite row id.
     */
    private Long id;
    private String scope;
    private String parameter;
    private String type;
    private Date _cacheUpdatedAt;

    public APCachedRequest() {
    }

    /**
     * Arguments follow the column order that APCachedRequestDao.readEntity reads.
     */
    public APCachedRequest(Long id, String scope, String parameter, String type, Date _cacheUpdatedAt) {
        this.id = id;
        this.scope = scope;
        this.parameter = parameter;
        this.type = type;
        this._cacheUpdatedAt = _cacheUpdatedAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date get_cacheUpdatedAt() {
        return _cacheUpdatedAt;
    }

    public void set_cacheUpdatedAt(Date _cacheUpdatedAt) {
        this._cacheUpdatedAt = _cacheUpdatedAt;
    }

    // KEEP METHODS - put your custom methods here
    @Override
    public Object getRaw() {
        return this;
    }
    // KEEP METHODS END

}
