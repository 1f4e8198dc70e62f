/*
 * Converts Room models between the SDK model class and the greenDAO entity, and runs the Room
 * cache operations against the DaoSession taken from the CacheManager singleton. Writes build an
 * entity with createObject or copyToDao and then store it with insertObject, updateObject or
 * updateEachObject. Reads query entities lazily and turn them into models through getCloneObjects,
 * which also closes the lazy list. Scoped fetches find the newest cached request of type "room",
 * collect its object ids from the join table, then filter Room rows by those ids plus any
 * predicates. The session must be set up before these calls, since only two fetch methods check
 * isDaoSetup.
 */
package com.branenia.sdk.cache.greendao;

import com.branenia.localhost.open_clove_demo.dao.APCachedRequest;
import com.branenia.localhost.open_clove_demo.dao.APCachedRequestDao;
import com.branenia.localhost.open_clove_demo.dao.APObject;
import com.branenia.localhost.open_clove_demo.dao.APObjectsAPCachedRequests;
import com.branenia.localhost.open_clove_demo.dao.DaoSession;
import com.branenia.localhost.open_clove_demo.dao.Room;
import com.branenia.localhost.open_clove_demo.dao.RoomDao;
import com.branenia.rails_droid.CopyException;
import com.branenia.rails_droid.Inflector;
import com.branenia.rails_droid.Utilities;
import com.branenia.sdk.APSDKSetup;
import com.branenia.sdk.cache.IAPCachedRequest;
import com.branenia.sdk.config.Config;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the Room type only: every cast assumes Room entities or models, so passing another type
 * throws ClassCastException.
 */
class RoomHelper implements IGreenDAOHelper {
    private static Log log = LogFactory.getLog(RoomHelper.class);

    @Override
    public APObject createObject(com.branenia.sdk.APObject object) {
        // copyToDao fills objectId from getId(), and the next step then overwrites it with
        // getObjectId() when that is non-null. The returned entity is new and unsaved.
        Room _object = copyToDao((com.branenia.sdk.open_clove_demo.models.Room) object);

        if(object.getObjectId() != null) {
            _object.setObjectId(object.getObjectId().stringify());
        }
        // Stamps the entity with the current time. updateObject copies this stamp onto the stored
        // row.
        _object.set_cacheUpdatedAt(new Date());

        return _object;
    }

    @Override
    public List<? extends APObject> getObjectsByObjectId(com.branenia.sdk.APObject object){
		// Returns a greenDAO LazyList that holds an open cursor, so the caller has to close it, as
		// updateObject does. A null objectId fails at stringify().
		return ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(
				RoomDao.Properties.ObjectId.eq(object.getObjectId().stringify())).listLazy();
    }

    @Override
    public Long insertObject(APObject object) {
        // OVERWRITE uses insertOrReplace, so a row with the same key is replaced. Any other
        // strategy does a plain insert, which does not replace an existing row. Both return the
        // row id.
        if (Config.getInstance().getCacheStrategy() == Config.CacheStrategy.OVERWRITE) {
            return ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().insertOrReplace((Room) object);
        } else {
            return ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().insert((Room) object);
        }
    }

    @Override
    public void updateObject(com.branenia.sdk.APObject object) {

		// Finds stored rows whose objectId matches the model's objectId.
		List<? extends APObject> objects = getObjectsByObjectId(object);
        try {

            // Only the first matching row is updated. If nothing matches, nothing is inserted.
            if (!objects.isEmpty()){
				Room _object = (Room) objects.get(0);
				// The converted entity is used only to read the new values. It is never saved. The
				// stored row keeps its own primary key and objectId.
				Room changed = (Room) createObject(object);
				_object.setDate(changed.getDate());
				_object.setDesc(changed.getDesc());
				_object.setGroupId(changed.getGroupId());
				_object.setName(changed.getName());
				_object.setPassword(changed.getPassword());
				_object.set_cacheUpdatedAt(changed.get_cacheUpdatedAt());
                // The entity came from a query, so it is attached to the session, which update()
                // needs.
                _object.update();
            }
        } finally {
            // Closes the lazy list's cursor even if the update throws.
            if (objects != null) ((LazyList)objects).close();
        }
    }

	@Override
	public void updateEachObject(APObject object, IAPCachedRequest request, List<? extends APObject> existingObjects) {
		// Copies the given entity's fields onto each stored Room, links the row to the request,
		// and saves it. If a CopyException occurs, that row is skipped and the loop moves on to
		// the next one.
		for (Room storedObject : (List<Room>)existingObjects) {
			try {
				// The shallow copy also overwrites the primary key. Saving the old id first and
				// restoring it keeps update() aimed at the same row.
				Long origID = storedObject.getId();
				Utilities.shallowCopyObjects(storedObject, object);

				storedObject.setId(origID);
				storedObject.setAPCachedRequest((APCachedRequest) request.getRaw());
				((DaoSession) CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().update(storedObject);

				// Records the object/request link using the restored id, so the join table points
				// at the row that was just updated.
				CacheManager.getInstance().addToAPCachedRequests(storedObject.getId(), ((APCachedRequest) request.getRaw()).getId());

				if (APSDKSetup.DEBUG_MODE) {
					log.info(ReflectionToStringBuilder.toString(storedObject));
				}
			} catch (CopyException e) {
			}
		}
	}

    /**
     * Deletes the matching rows in SQL without detaching entities. Any Room entities already
     * loaded in the session may remain in memory.
     */
    @Override
    public void deleteAllInCacheWithObjectIdPredicate(String objectId) {

        ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(RoomDao.Properties.ObjectId.eq(objectId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Same bulk delete as above, but keyed on the Scope column.
     */
    @Override
    @Deprecated
    public void deleteAllInCacheWithScopePredicate(String scope) {
        ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(RoomDao.Properties.Scope.eq(scope)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    @Override
    public <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithAPCachedRequestPredicate(IAPCachedRequest request) {
        List<T> objects = new ArrayList<T>();

        // greenDAO appends this fragment after its own select from the Room table, aliased T. It
        // joins the join table R so that only rooms linked to the given request id come back.
        final String sql = ", APOBJECTS_APCACHED_REQUESTS R WHERE T._ID=R.AP_OBJECT_ID AND R.AP_CACHED_REQUEST_ID=?";

        List<Room> cachedObjects = ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryRawCreate(sql, ((APCachedRequest)request.getRaw()).getId()).listLazy();
		objects.addAll((List<T>)getCloneObjects(cachedObjects));

        return objects;
    }

    @Override
    public <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithPredicates(Map<String, String> predicates) {
        // With scope, offset and limit all null, this reads the objects of the newest room request
        // of any scope, filtered by the predicates.
        return fetchInCacheWithScopePredicate(null, predicates, null, null);
    }

    @Override
    public <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithObjectIdPredicate(String objectId) {
        List<T> objects = new ArrayList<T>();

        List<Room> cachedObjects = ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(RoomDao.Properties.ObjectId.eq(objectId)).listLazy();
		objects.addAll((List<T>)getCloneObjects(cachedObjects));

        return objects;
    }

    @Override
    public <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithScopePredicate(String scope,
                                                            Map<String, String> predicates, Integer offset, Integer limit) {
        List<T> results = new ArrayList<T>();

        // Returns an empty list when the Room DAO is not available, before any query runs.
        if (!isDaoSetup()) {
            return results;
        }

        // Scope is the only request filter. With a null scope the map stays empty, and only the
        // type condition below applies.
        Map<String, String> apCachedRequestSearchQuery = new HashMap<String, String>();
        if (scope != null) {
            apCachedRequestSearchQuery.put("Scope", scope);
        }
        List<WhereCondition> apCachedRequestSearchQueryWhereCondition = new ArrayList<WhereCondition>();
        GreenDAOUtility.processAPCachedRequestParams(apCachedRequestSearchQueryWhereCondition, apCachedRequestSearchQuery);

        // This list is used only to check whether any matching request exists and to log it. The
        // raw subqueries below pick the request again on their own.
        List<APCachedRequest> apCachedRequests = ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getAPCachedRequestDao().queryBuilder()
				.where(APCachedRequestDao.Properties.Type.eq(com.branenia.sdk.open_clove_demo.models.Room.class.getSimpleName().toLowerCase()),
                        apCachedRequestSearchQueryWhereCondition.toArray(new WhereCondition[]{}))
                .orderDesc(APCachedRequestDao.Properties._cacheUpdatedAt).listLazy();

        if (APSDKSetup.DEBUG_MODE) {
            log.info("There are " + apCachedRequests.size() + " APCachedRequests");
        }

        // DEBUG START
        for (APCachedRequest cr : apCachedRequests) {
            // Logs at info level on every call, whether or not DEBUG_MODE is set.
            log.info("  APCachedRequests " + ReflectionToStringBuilder.reflectionToString(cr));
        }
        // DEBUG END
        try {
            if (apCachedRequests != null && !apCachedRequests.isEmpty()) {
                List<APObjectsAPCachedRequests> apObjectsApCachedRequests = null;

                if (scope != null) {
                    // The subquery keeps only the single newest request of this type and scope,
                    // because of LIMIT 1. Example: if requests A (older) and B (newer) both have
                    // scope "x", only B's join rows are returned.
                    final String scopeRawStatement = " WHERE T.AP_CACHED_REQUEST_ID IN (SELECT R._ID FROM APCACHED_REQUEST R WHERE R.TYPE=? AND R.SCOPE=? ORDER BY R._CACHE_UPDATED_AT DESC LIMIT 1) ";
					apObjectsApCachedRequests = ((DaoSession) CacheManager.getInstance().getDAOSession().getRaw()).getAPObjectsAPCachedRequestsDao().queryRawCreate(scopeRawStatement, com.branenia.sdk.open_clove_demo.models.Room.class.getSimpleName().toLowerCase(), scope).listLazy();
                } else {
                    // Same as the scoped subquery but without the scope condition, so the newest
                    // room request of any scope wins.
                    final String rawStatement = " WHERE T.AP_CACHED_REQUEST_ID IN (SELECT R._ID FROM APCACHED_REQUEST R WHERE R.TYPE=? ORDER BY R._CACHE_UPDATED_AT DESC LIMIT 1) ";
					apObjectsApCachedRequests = ((DaoSession) CacheManager.getInstance().getDAOSession().getRaw()).getAPObjectsAPCachedRequestsDao()
							.queryRawCreate(rawStatement, com.branenia.sdk.open_clove_demo.models.Room.class.getSimpleName().toLowerCase()).listLazy();
                }

                try {

                    // Using a set collapses duplicate join rows that point at the same object.
                    Set<Long> apObjectIds = new HashSet<Long>();

                    for (APObjectsAPCachedRequests apObjectCr : apObjectsApCachedRequests) {
                        apObjectIds.add(apObjectCr.getApObjectId());
                        if (APSDKSetup.DEBUG_MODE) {
                            log.info("Searching in cache with: (scope=" + scope + "),(apObjectsApCachedRequests=" + ReflectionToStringBuilder.reflectionToString(apObjectCr));
                        }
                    }

                    // If any predicate cannot be mapped, the result list stays empty. No partial
                    // query runs.
                    Boolean hasError = false;
                    List<WhereCondition> whereConditions = new ArrayList<WhereCondition>();
                    if (predicates != null) {
                        hasError = processParams(whereConditions, predicates);
                    }

                    if (!hasError) {
                        QueryBuilder<Room> queryBuilder = null;
                        // An empty condition list takes the branch that filters on ids alone.
                        // Otherwise the predicate conditions are ANDed with the id filter.
                        if (whereConditions.isEmpty()) {
                            queryBuilder = ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(RoomDao.Properties.Id.in(apObjectIds));
                        } else {
                            queryBuilder = ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(RoomDao.Properties.Id.in(apObjectIds), whereConditions.toArray(new WhereCondition[]{}));
                        }

                        // Offset and limit are applied only when given, to the filtered query.
                        if (offset != null) {
                            queryBuilder = queryBuilder.offset(offset);
                        }
                        if (limit != null) {
                            queryBuilder = queryBuilder.limit(limit);
                        }

                        // The uncached lazy list does not keep entities in the session's identity
                        // scope. getCloneObjects closes it after conversion.
                        results.addAll((List<T>) getCloneObjects(queryBuilder.listLazyUncached()));
                    }
                } finally {
                    ((LazyList)apObjectsApCachedRequests).close();
                }
            }
        } finally {
            ((LazyList)apCachedRequests).close();
        }

        return results;
    }

    @Override
    public <T extends com.branenia.sdk.APObject> List<T> fetchInCacheWithIds(Set<Long> objectIds) {
        // Unlike the other fetches, this skips the isDaoSetup check and loads rows directly by
        // primary key.
        QueryBuilder<Room> queryBuilder = ((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().where(RoomDao.Properties.Id.in(objectIds));
        return (List<T>)getCloneObjects(queryBuilder.listLazy());
    }

    /**
     * Return all the cached objects of the given Type.
     *
     * @param <T> Dynamic type that will be used to cast the correct type of object.
     * @return List of objects of the correct type.
     */
    @Override
    public <T extends com.branenia.sdk.APObject> List<T> loadAllInCache() {
        // Returns an empty list instead of failing when the Room DAO is not set up.
        List<T> objects = new ArrayList<T>();

        if (!isDaoSetup()) {
            return objects;
        }

        objects.addAll((List<T>) getCloneObjects(((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao().queryBuilder().listLazy()));

        return objects;
    }

    /**
     * Builds a model from a stored entity, copying only non-null fields. The date is copied into a
     * new Date, so the model and entity do not share a mutable instance. The primary key and cache
     * fields are not copied.
     */
    public static final com.branenia.sdk.open_clove_demo.models.Room copyFromDao(Room orig) {

        com.branenia.sdk.open_clove_demo.models.Room newObject = new com.branenia.sdk.open_clove_demo.models.Room();

        if(orig.getObjectId() != null) {
            newObject.setObjectIdAsString(orig.getObjectId().toString());
        }
         
        if(orig.getDate() != null) {
            newObject.setDate(new Date(orig.getDate().getTime()));
        }
         
        if(orig.getDesc() != null) {
            newObject.setDesc(orig.getDesc().toString());
        }
         
        if(orig.getGroupId() != null) {
            newObject.setGroupId(orig.getGroupId().toString());
        }
         
        if(orig.getName() != null) {
            newObject.setName(orig.getName().toString());
        }
         
        if(orig.getPassword() != null) {
            newObject.setPassword(orig.getPassword().toString());
        }

        return newObject;
    }

    /**
     * The entity's objectId comes from the model's getId(). The primary key, scope, request link
     * and cache timestamp are left unset for the caller.
     */
    public static final Room copyToDao(com.branenia.sdk.open_clove_demo.models.Room orig) {
        Room newObject = new Room();
        if(orig.getId() != null) {
            newObject.setObjectId(orig.getId().stringify());
        }
         
        if(orig.getDate() != null) {
            newObject.setDate(new Date(orig.getDate().getTime()));
        }
         
        if(orig.getDesc() != null) {
            newObject.setDesc(orig.getDesc().toString());
        }
         
        if(orig.getGroupId() != null) {
            newObject.setGroupId(orig.getGroupId().toString());
        }
         
        if(orig.getName() != null) {
            newObject.setName(orig.getName().toString());
        }
         
        if(orig.getPassword() != null) {
            newObject.setPassword(orig.getPassword().toString());
        }
        return newObject;
    }

    /**
     * Converts entities to models. shallowCloneList closes the source list.
     */
    private static List<com.branenia.sdk.open_clove_demo.models.Room> getCloneObjects(List<Room> objects) {
        List<com.branenia.sdk.open_clove_demo.models.Room> clonedObjects = null;

        try {
            clonedObjects = shallowCloneList(objects);
        } finally {
            if (clonedObjects == null) {
                clonedObjects = new ArrayList<com.branenia.sdk.open_clove_demo.models.Room>();
            }
        }
        return clonedObjects;
    }

    private static List<com.branenia.sdk.open_clove_demo.models.Room> shallowCloneList(List<Room> objects) {

        List<com.branenia.sdk.open_clove_demo.models.Room> newObjects = new ArrayList<com.branenia.sdk.open_clove_demo.models.Room>();
        try {
            // Each step of the lazy list loads one entity, which is converted and added in order.
            for (Room object : objects) {
                com.branenia.sdk.open_clove_demo.models.Room newObject = copyFromDao(object);

                newObjects.add(newObject);
            }
        } finally {
            // The cast means callers must pass a LazyList. The cursor is closed even if a
            // conversion fails.
            if(objects != null) ((LazyList)objects).close();
        }
        return newObjects;
    }

    /**
     * Returns true on the first entry that fails. Conditions added before that failure stay in the
     * list, but the caller then discards the whole query.
     */
    private static Boolean processParams(List<WhereCondition> conditions, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with null values are skipped, so they add no filter.
            if (entry.getValue() == null) {
                continue;
            }
            try {
                // The camelized key must name a public field of RoomDao.Properties.
                // GreenDAOUtility turns that property and the string value into a condition, and a
                // null result adds nothing.
                WhereCondition condition = GreenDAOUtility.processParams(RoomDao.Properties.class.getField(Inflector.camelize(entry.getKey(), true)), entry.getValue());
                if (condition != null) {
                    conditions.add(condition);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                return true;
            } catch (NoSuchFieldException e) {
                // An unknown key is logged with its raw name and treated as an error.
                log.error("The field " + entry.getKey() + " does not map to any property on the model.", e);
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return true;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return true;
            }
        }
        return false;
    }

    private Boolean isDaoSetup() {
        // Checks that the session has a Room DAO. Getting the raw session itself must not throw,
        // or this guard never runs.
        if (((DaoSession)CacheManager.getInstance().getDAOSession().getRaw()).getRoomDao() == null) {
            log.info("The ORM has not been setup yet.");
            return false;
        }
        return true;
    }
}
