/*
 * Plain row holder for the join table that pairs a cached object's local id with a cached
 * request's id. Both fields are nullable Longs, and the no-argument constructor leaves them null
 * until the setters run.
 */
package com.branenia.localhost.open_clove_demo.dao;

public class APObjectsAPCachedRequests {

    private Long apObjectId;
    private Long apCachedRequestId;

    public APObjectsAPCachedRequests() {
    }

    public APObjectsAPCachedRequests(Long apObjectId, Long apCachedRequestId) {
        this.apObjectId = apObjectId;
        this.apCachedRequestId = apCachedRequestId;
    }

    public Long getApObjectId() {
        return apObjectId;
    }

    public void setApObjectId(Long apObjectId) {
        this.apObjectId = apObjectId;
    }

    public Long getApCachedRequestId() {
        return apCachedRequestId;
    }

    public void setApCachedRequestId(Long apCachedRequestId) {
        this.apCachedRequestId = apCachedRequestId;
    }

}
