/*
 * One session holding the DAOs for cached requests, join rows and rooms. The constructor clones
 * each DAO's config from the shared map, gives each clone its own identity scope of the requested
 * type, and builds that DAO on it. It then registers each DAO under its entity class. clear
 * empties the three identity scopes, and the getters return the DAOs built here.
 */
package com.branenia.localhost.open_clove_demo.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig aPCachedRequestDaoConfig;
    private final DaoConfig aPObjectsAPCachedRequestsDaoConfig;
    private final DaoConfig roomDaoConfig;

    private final APCachedRequestDao aPCachedRequestDao;
    private final APObjectsAPCachedRequestsDao aPObjectsAPCachedRequestsDao;
    private final RoomDao roomDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from the template configs in the map.
        // If the map has no entry for a DAO class, get returns null and the clone call throws
        // NullPointerException.
        aPCachedRequestDaoConfig = daoConfigMap.get(APCachedRequestDao.class).clone();
        aPCachedRequestDaoConfig.initIdentityScope(type);

        aPObjectsAPCachedRequestsDaoConfig = daoConfigMap.get(APObjectsAPCachedRequestsDao.class).clone();
        aPObjectsAPCachedRequestsDaoConfig.initIdentityScope(type);

        roomDaoConfig = daoConfigMap.get(RoomDao.class).clone();
        roomDaoConfig.initIdentityScope(type);

        aPCachedRequestDao = new APCachedRequestDao(aPCachedRequestDaoConfig, this);
        aPObjectsAPCachedRequestsDao = new APObjectsAPCachedRequestsDao(aPObjectsAPCachedRequestsDaoConfig, this);
        roomDao = new RoomDao(roomDaoConfig, this);

        // Registration maps each entity class to its DAO, so the generic session operations
        // inherited from AbstractDaoSession can dispatch by entity type.
        registerDao(APCachedRequest.class, aPCachedRequestDao);
        registerDao(APObjectsAPCachedRequests.class, aPObjectsAPCachedRequestsDao);
        registerDao(Room.class, roomDao);
    }
    
    /**
     * Only the in-memory identity scopes are emptied. Rows in the database are left untouched.
     */
    public void clear() {
        aPCachedRequestDaoConfig.getIdentityScope().clear();
        aPObjectsAPCachedRequestsDaoConfig.getIdentityScope().clear();
        roomDaoConfig.getIdentityScope().clear();
    }

    public APCachedRequestDao getAPCachedRequestDao() {
        return aPCachedRequestDao;
    }

    public APObjectsAPCachedRequestsDao getAPObjectsAPCachedRequestsDao() {
        return aPObjectsAPCachedRequestsDao;
    }

    public RoomDao getRoomDao() {
        return roomDao;
    }

}
