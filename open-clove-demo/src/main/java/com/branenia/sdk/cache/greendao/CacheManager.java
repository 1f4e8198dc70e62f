package com.branenia.sdk.cache.greendao;

import android.content.Context;

import com.branenia.localhost.open_clove_demo.dao.APCachedRequest;
import com.branenia.localhost.open_clove_demo.dao.APObjectsAPCachedRequests;
import com.branenia.localhost.open_clove_demo.dao.DaoMaster;
import com.branenia.localhost.open_clove_demo.dao.DaoSession;
import com.branenia.sdk.APObject;
import com.branenia.sdk.cache.DBStoreType;
import com.branenia.sdk.cache.IAPCachedRequest;
import com.branenia.sdk.cache.ICacheManager;
import com.branenia.sdk.cache.IDAOSession;
import com.branenia.sdk.config.Config;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.query.LazyList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The greenDAO cache. Every call on a model is dispatched to GreenDAOHelper.getInstance(clazz);
 * without a session (before setupOrm, after disableOrm) reads are empty and writes are skipped.
 */
public final class CacheManager implements ICacheManager {

    private static final CacheManager instance = new CacheManager();

    private String databaseName;
    private Context androidContext;
    private DaoMaster.OpenHelper openHelper;
    private volatile GreenDAOSessionHelper session;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return instance;
    }

    @Override
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public void setAndroidContext(Context context) {
        this.androidContext = context;
    }

    /**
     * Opens the database (a file named by setDatabaseName, or memory) and a new session, closing
     * any open one first.
     */
    @Override
    public synchronized void setupOrm(DBStoreType type) {
        disableOrm();
        // SQLiteOpenHelper keeps a database without a name in memory.
        openHelper = new DaoMaster.DevOpenHelper(androidContext, type == DBStoreType.MEMORY ? null : databaseName, null);
        // No identity scope, so rows deleted by query leave no stale entity behind for a reused _ID.
        session = new GreenDAOSessionHelper(new DaoMaster(openHelper.getWritableDatabase()).newSession(IdentityScopeType.None));
    }

    @Override
    public synchronized void disableOrm() {
        session = null;
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
    }

    @Override
    public IDAOSession getDAOSession() {
        return session;
    }

    private DaoSession raw() {
        GreenDAOSessionHelper s = session;
        return s == null ? null : (DaoSession) s.getRaw();
    }

    @Override
    public IAPCachedRequest createAPCachedRequest() {
        return new APCachedRequest();
    }

    @Override
    public void saveAPCachedRequest(IAPCachedRequest request) {
        if (raw() != null) {
            raw().getAPCachedRequestDao().insertOrReplace((APCachedRequest) request.getRaw());
        }
    }

    /** Links a cached object row to a cached request row. */
    public void addToAPCachedRequests(Long apObjectId, Long apCachedRequestId) {
        raw().getAPObjectsAPCachedRequestsDao().insert(new APObjectsAPCachedRequests(apObjectId, apCachedRequestId));
    }

    /**
     * Adds a row, tagged with scope. Under the OVERWRITE strategy the row already stored for the
     * object id is replaced instead.
     */
    @Override
    public <T extends APObject> void saveInCache(Class<T> clazz, T object, String scope) {
        if (session == null) {
            return;
        }
        IGreenDAOHelper helper = GreenDAOHelper.getInstance(clazz);
        com.branenia.localhost.open_clove_demo.dao.APObject daoObject = helper.createObject(object);
        daoObject.setScope(scope);
        if (Config.getInstance().getCacheStrategy() == Config.CacheStrategy.OVERWRITE && object.getObjectId() != null) {
            List<? extends com.branenia.localhost.open_clove_demo.dao.APObject> existing = helper.getObjectsByObjectId(object);
            try {
                if (!existing.isEmpty()) {
                    daoObject.setId(existing.get(0).getId());
                }
            } finally {
                ((LazyList<?>) existing).close();
            }
        }
        helper.insertObject(daoObject);
    }

    /**
     * Rows already stored for the object id are updated and linked to the request; otherwise a
     * new row is inserted and linked.
     */
    @Override
    public <T extends APObject> void saveInCacheWithRequest(Class<T> clazz, T object, IAPCachedRequest request) {
        if (session == null) {
            return;
        }
        IGreenDAOHelper helper = GreenDAOHelper.getInstance(clazz);
        APCachedRequest cachedRequest = (APCachedRequest) request.getRaw();
        com.branenia.localhost.open_clove_demo.dao.APObject daoObject = helper.createObject(object);
        daoObject.setScope(cachedRequest.getScope());
        List<? extends com.branenia.localhost.open_clove_demo.dao.APObject> existing = object.getObjectId() == null ? null : helper.getObjectsByObjectId(object);
        try {
            if (existing != null && !existing.isEmpty()) {
                helper.updateEachObject(daoObject, request, existing);
            } else {
                daoObject.setAPCachedRequest(cachedRequest);
                addToAPCachedRequests(helper.insertObject(daoObject), cachedRequest.getId());
            }
        } finally {
            if (existing != null) {
                ((LazyList<?>) existing).close();
            }
        }
    }

    /** Writes the object's fields into the rows stored for its object id. */
    @Override
    public <T extends APObject> void updateInCache(Class<T> clazz, T object) {
        if (session != null && object.getObjectId() != null) {
            GreenDAOHelper.getInstance(clazz).updateObject(object);
        }
    }

    @Override
    public <T extends APObject> List<T> loadAllInCache(Class<T> clazz) {
        return session == null ? new ArrayList<T>() : GreenDAOHelper.getInstance(clazz).<T>loadAllInCache();
    }

    @Override
    public <T extends APObject> List<T> fetchInCacheWithObjectIdPredicate(Class<T> clazz, String objectId) {
        return session == null ? new ArrayList<T>() : GreenDAOHelper.getInstance(clazz).<T>fetchInCacheWithObjectIdPredicate(objectId);
    }

    @Override
    public <T extends APObject> List<T> fetchInCacheWithParameterPredicate(Class<T> clazz, String scope, Map<String, String> params) {
        return fetchInCacheWithScopePredicate(clazz, scope, params, null, null);
    }

    /**
     * Objects of the newest cached request of the scope (of any scope when null) that match the
     * params, paged by offset and limit (an offset needs a limit).
     */
    @Override
    public <T extends APObject> List<T> fetchInCacheWithScopePredicate(Class<T> clazz, String scope, Map<String, String> params, Integer offset, Integer limit) {
        return session == null ? new ArrayList<T>() : GreenDAOHelper.getInstance(clazz).<T>fetchInCacheWithScopePredicate(scope, params, offset, limit);
    }

    @Override
    public <T extends APObject> List<T> fetchInCacheWithAPCachedRequestPredicate(Class<T> clazz, IAPCachedRequest request) {
        return session == null || request == null ? new ArrayList<T>() : GreenDAOHelper.getInstance(clazz).<T>fetchInCacheWithAPCachedRequestPredicate(request);
    }

    @Override
    public <T extends APObject> List<T> fetchInCacheWithLatestAPCachedRequestPredicate(Class<T> clazz, String scope, Map<String, String> params, Integer offset, Integer limit) {
        return fetchInCacheWithScopePredicate(clazz, scope, params, offset, limit);
    }

    @Override
    public <T extends APObject> List<T> fetchInCacheWithPredicates(Class<T> clazz, Map<String, String> predicates) {
        return session == null ? new ArrayList<T>() : GreenDAOHelper.getInstance(clazz).<T>fetchInCacheWithPredicates(predicates);
    }

    @Override
    public <T extends APObject> void deleteAllInCacheWithObjectIdPredicate(Class<T> clazz, String objectId) {
        if (session != null) {
            GreenDAOHelper.getInstance(clazz).deleteAllInCacheWithObjectIdPredicate(objectId);
        }
    }

    @Override
    public <T extends APObject> void deleteAllInCacheWithScopePredicate(Class<T> clazz, String scope) {
        if (session != null) {
            GreenDAOHelper.getInstance(clazz).deleteAllInCacheWithScopePredicate(scope);
        }
    }

    /** Deletes every row of every table. */
    @Override
    public void deleteAllInCache() {
        final DaoSession s = raw();
        if (s != null) {
            s.runInTx(new Runnable() {
                @Override
                public void run() {
                    s.getRoomDao().deleteAll();
                    s.getAPCachedRequestDao().deleteAll();
                    s.getAPObjectsAPCachedRequestsDao().deleteAll();
                }
            });
        }
    }
}
