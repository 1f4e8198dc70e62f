/*
 * Holds one cached room as a row of the ROOM table, written and read by RoomDao. id is the local
 * row key, while objectId carries the back end's id. scope and _cacheUpdatedAt record what cached
 * the room and when, and apCachedRequestId links it to an APCachedRequest row. When RoomDao
 * attaches a room it hands over its DaoSession, and update works only after that.
 */
package com.branenia.localhost.open_clove_demo.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Cached copy of a room. apCachedRequestId points at the cached request that last wrote it.
 */
public class Room extends APObject {

    private Long id;
    private String objectId;
    private Date date;
    private String desc;
    private String groupId;
    private String name;
    private String password;
    private String scope;
    private Date _cacheUpdatedAt;
    private Long apCachedRequestId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RoomDao myDao;

    /**
     * Not a column: only apCachedRequestId is stored, and this object is set only through
     * setAPCachedRequest.
     */
    private APCachedRequest aPCachedRequest;

    public Room() {
    }

    /**
     * Arguments follow the column order that RoomDao.readEntity reads.
     */
    public Room(Long id, String objectId, Date date, String desc, String groupId, String name, String password, String scope, Date _cacheUpdatedAt, Long apCachedRequestId) {
        this.id = id;
        this.objectId = objectId;
        this.date = date;
        this.desc = desc;
        this.groupId = groupId;
        this.name = name;
        this.password = password;
        this.scope = scope;
        this._cacheUpdatedAt = _cacheUpdatedAt;
        this.apCachedRequestId = apCachedRequestId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears myDao too, so update then throws.
        myDao = daoSession != null ? daoSession.getRoomDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Date get_cacheUpdatedAt() {
        return _cacheUpdatedAt;
    }

    public void set_cacheUpdatedAt(Date _cacheUpdatedAt) {
        this._cacheUpdatedAt = _cacheUpdatedAt;
    }

    public Long getApCachedRequestId() {
        return apCachedRequestId;
    }

    /**
     * Changes only the id; aPCachedRequest keeps whatever object was set before.
     */
    public void setApCachedRequestId(Long apCachedRequestId) {
        this.apCachedRequestId = apCachedRequestId;
    }

    public void setAPCachedRequest(APCachedRequest aPCachedRequest) {
        synchronized (this) {
            this.aPCachedRequest = aPCachedRequest;
            // Keeps the id in step with the object, e.g. a request with id 5 gives 5 and null
            // gives null. A request not yet inserted has no id, so the link is null.
            apCachedRequestId = aPCachedRequest == null ? null : aPCachedRequest.getId();
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // A room made with new stays detached until RoomDao attaches it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

}
