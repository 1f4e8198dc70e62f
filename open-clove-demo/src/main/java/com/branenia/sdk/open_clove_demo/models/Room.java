/*
 * Room is a data model whose six fields (id, date, desc, group_id, name, password) are mapped to
 * JSON keys through Gson annotations, with static helpers that pass remote fetch, query and
 * aggregate calls to APObject and cache work to the cache manager from APSDKSetup, handing over
 * Room.class so the SDK knows the target type. A static map of query scopes is shared by every
 * Room and is filled at class load with the four names in Scopes. copy builds a field-by-field
 * copy. equals and hashCode compare the same six fields, and per-instance cache deletion needs the
 * object id to be set.
 */
package com.branenia.sdk.open_clove_demo.models;

import com.branenia.rails_droid.IAPFutureCallback;
import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.sdk.APObject;
import com.branenia.sdk.APSDKSetup;
import com.branenia.sdk.cache.IAPCachedRequest;
import com.branenia.sdk.query.QueryScope;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Room extends APObject {

    private static final long serialVersionUID = 1L;

    /**
     * Shared logger; in this class it is used only by deleteInCache when no object id is set.
     */
    private static Log log = LogFactory.getLog(Room.class);

    private static final String TAG = Room.class.getSimpleName();

    /**
     * SerializedName fixes the JSON key for each field, and Expose includes the field when Gson is
     * set to serialize only exposed fields.
     */
    @SerializedName("id")
    @Expose
    private ObjectId id;
    
    @SerializedName("date")
    @Expose
    private Date date;
    
    @SerializedName("desc")
    @Expose
    private String desc;
    
    @SerializedName("group_id")
    @Expose
    private String groupId;
    
    @SerializedName("name")
    @Expose
    private String name;
    
    @SerializedName("password")
    @Expose
    private String password;
    
    /**
     * Overrides APObject so the SDK reads the identity from this field; deleteInCache, equals and
     * hashCode all go through this getter.
     */
    @Override
    public ObjectId getObjectId() {
        return id;
    }

    public void setObjectId(ObjectId id) {
        this.id = id;
    }

    /**
     * getId and setId route through getObjectId and setObjectId, so the id is stored in one place
     * whichever pair callers use.
     */
    public ObjectId getId() {
        return getObjectId();
    }

    public void setId(ObjectId id) {
        setObjectId(id);
    }

    /**
     * Wraps the string in a new ObjectId, so whatever the ObjectId constructor accepts or rejects
     * applies here.
     */
    public void setIdAsString(String id) {
        setObjectId(new ObjectId(id));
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
    

    /**
     * Throws NullPointerException when orig is null, because orig.getId() is called first. Each
     * non-null field gets a new instance: the Date is rebuilt from its millisecond value, strings
     * through new String, and the id through the ObjectId constructor. Null fields stay null, and
     * the static query scopes are shared rather than copied.
     */
    public static final Room copy(Room orig) {
        Room newObject = new Room();
        if (orig.getId() != null) {
            newObject.setId(new ObjectId(orig.getId()));
        }
        if (orig.getDate() != null) {
            newObject.setDate(new Date(orig.getDate().getTime()));
        }
        if (orig.getDesc() != null) {
            newObject.setDesc(new String(orig.getDesc()));
        }
        if (orig.getGroupId() != null) {
            newObject.setGroupId(new String(orig.getGroupId()));
        }
        if (orig.getName() != null) {
            newObject.setName(new String(orig.getName()));
        }
        if (orig.getPassword() != null) {
            newObject.setPassword(new String(orig.getPassword()));
        }

        return newObject;
    }
    
    /**
     * Keyed by scope name, so a second scope put under the same name replaces the first. The map
     * is static and so is shared by all Room instances.
     */
    private static Map<String, QueryScope> queryScopes = new HashMap<String, QueryScope>();
    static {
        QueryScope queryScope = null;
        
        // Each block makes a QueryScope that has only a name, then registers it under that name;
        // the four names come from Scopes.
        queryScope = new QueryScope();
        queryScope.setName(Scopes.ALL);
        queryScopes.put(queryScope.getName(), queryScope);
        
        queryScope = new QueryScope();
        queryScope.setName(Scopes.EXACT_MATCH);
        queryScopes.put(queryScope.getName(), queryScope);
        
        queryScope = new QueryScope();
        queryScope.setName(Scopes.COUNT);
        queryScopes.put(queryScope.getName(), queryScope);
        
        queryScope = new QueryScope();
        queryScope.setName(Scopes.COUNT_EXACT_MATCH);
        queryScopes.put(queryScope.getName(), queryScope);
        
    }

    /**
     * This is an instance method, yet it replaces the static map for every Room. The given map is
     * stored as is, so later changes to it by the caller show here.
     */
    public void setQueryScopes(Map<String, QueryScope> queryScopes) {
        Room.queryScopes = queryScopes;
    }

    /**
     * Returns the live static map, not a copy, so changes made through it affect every later
     * lookup.
     */
    public static Map<String, QueryScope> getQueryScopes(){
        return queryScopes;
    }
    
    public static Room fetch(String objectId) throws RemoteRequestException {
        return APObject.fetch(objectId, Room.class);
    }
    
    public static Room fetchInBackground(String objectId, IAPFutureCallback<Room> futureCallback) {
        return APObject.fetchInBackground(objectId, Room.class, futureCallback);
    }
    
    /**
     * Passes null for params, offset and limit, leaving APObject to apply its handling for absent
     * values.
     */
    public static List<Room> query(String scope) throws RemoteRequestException {
        return query(scope, null, null, null);
    }
    
    public static List<Room> query(String scope, Map<String, String> params, Integer offset, Integer limit) throws RemoteRequestException {
        return APObject.query(scope, params, offset, limit, Room.class);
    }
    
    public static List<Room> query(String scope, Map<String, String> params) throws RemoteRequestException {
        return query(scope, params, null, null);
    }
    
    public static List<Room> queryInBackground(String scope, Map<String, String> params, IAPFutureCallback<List<Room>> futureCallback) {
        return APObject.queryInBackground(scope, params, null, null, Room.class, futureCallback);
    }
    
    /**
     * The 2-, 3- and 4-argument background overloads fill the missing params, offset or limit with
     * null; this one resolves to the five-argument form.
     */
    public static List<Room> queryInBackground(String scope, IAPFutureCallback<List<Room>> futureCallback) {
        return queryInBackground(scope, null, null, null, futureCallback);
    }
    
    public static List<Room> queryInBackground(String scope, Integer offset, Integer limit, IAPFutureCallback<List<Room>> futureCallback) {
        return queryInBackground(scope, null, offset, limit, futureCallback);
    }
    
    public static List<Room> queryInBackground(String scope, Map<String, String> params, Integer offset, Integer limit, IAPFutureCallback<List<Room>> futureCallback) {
        return APObject.queryInBackground(scope, params, offset, limit, Room.class, futureCallback);
    }
    
    /**
     * Returns the aggregate result as a raw string from APObject rather than as Room objects.
     */
    public static String aggregateQuery(String scope, Map<String, String> params) throws RemoteRequestException {
        return APObject.aggregateQuery(scope, params, Room.class);
    }
    
    public static void aggregateQueryInBackground(String scope, Map<String, String> params, IAPFutureCallback<String> futureCallback) {
        APObject.aggregateQueryInBackground(scope, params, Room.class, futureCallback);
    }

    /**
     * Unlike the other cache helpers here, this one does not pass Room.class, so which entries it
     * clears is decided by APObject.
     */
    public static void deleteAllInCache() {
        APObject.deleteAllInCache();
    }

    public static List<Room> loadAllInCache() {
        return APSDKSetup.getCacheManager().loadAllInCache(Room.class);
    }

    // Paged loading from the cache is not supported; always returns null.
    public static List<Room> loadInCache(Integer offset, Integer limit) {
        return null;
    }

    public void updateInCache() {
        APSDKSetup.getCacheManager().updateInCache(Room.class, this);
    }
    
    /**
     * A null scope is passed, so the entry is saved without a scope.
     */
    public void saveInCache() {
        saveInCache(null);
    }

    public void saveInCache(String scope) {
        APSDKSetup.getCacheManager().saveInCache(Room.class, this, scope);
    }

    public void saveInCacheWithRequest(IAPCachedRequest request) {
        APSDKSetup.getCacheManager().saveInCacheWithRequest(Room.class, this, request);
    }

    /**
     * Deletes every cached Room whose id matches the stringified object id. With no id it deletes
     * nothing and only logs at info level.
     */
    public void deleteInCache() {
        if (getObjectId() != null) {
            deleteAllInCacheWithObjectIdPredicate(getObjectId().stringify());
        } else {
            log.info("Cannot delete in local cache since the objectId is not set");
        }
    }

    public static List<Room> fetchInCacheWithObjectIdPredicate(String objectId) {
        return APSDKSetup.getCacheManager().fetchInCacheWithObjectIdPredicate(Room.class, objectId);
    }

    public static List<Room> fetchInCacheWithParameterPredicate(String scope, Map<String, String> params) {
        return APSDKSetup.getCacheManager().fetchInCacheWithParameterPredicate(Room.class, scope, params);
    }

    /**
     * These overloads fill the missing params, offset or limit with null and all end in the
     * four-argument form below.
     */
    public static List<Room> fetchInCacheWithScopePredicate(String scope, Integer offset, Integer limit) {
        return fetchInCacheWithScopePredicate(scope, null, offset, limit);
    }
    
    public static List<Room> fetchInCacheWithScopePredicate(String scope) {
        return fetchInCacheWithScopePredicate(scope, null, null);
    }
    
    public static List<Room> fetchInCacheWithScopePredicate(String scope, Map<String, String> params) {
        return fetchInCacheWithScopePredicate(scope, params, null, null);
    }

    public static List<Room> fetchInCacheWithScopePredicate(String scope, Map<String, String> params, Integer offset, Integer limit) {
        return APSDKSetup.getCacheManager().fetchInCacheWithScopePredicate(Room.class, scope, params, offset, limit);
    }

    public static List<Room> fetchInCacheWithAPCachedRequestPredicate(IAPCachedRequest request) {
        return APSDKSetup.getCacheManager().fetchInCacheWithAPCachedRequestPredicate(Room.class, request);
    }

    /**
     * Like the scope predicate, but the cache manager matches against its latest cached request
     * for this scope, params, offset and limit.
     */
    public static List<Room> fetchInCacheWithLatestAPCachedRequestPredicate(String scope, Map<String, String> params, Integer offset, Integer limit) {
        return APSDKSetup.getCacheManager().fetchInCacheWithLatestAPCachedRequestPredicate(Room.class, scope, params, offset, limit);
    }

    @Deprecated
    public static List<Room> fetchInCacheWithPredicates(Map<String, String> predicates) {
        return APSDKSetup.getCacheManager().fetchInCacheWithPredicates(Room.class, predicates);
    }
    
    public static void deleteAllInCacheWithObjectIdPredicate(String objectId) {
        APSDKSetup.getCacheManager().deleteAllInCacheWithObjectIdPredicate(Room.class, objectId);
    }

    public static void deleteAllInCacheWithScopePredicate(String scope) {
        APSDKSetup.getCacheManager().deleteAllInCacheWithScopePredicate(Room.class, scope);
    }
    
	/**
	 * Seeds 17 and 37 start the builder, and the fields are the same six that equals compares, so
	 * equal Rooms hash alike. The fields are mutable, so calling a setter changes the hash of a
	 * Room already stored in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
        .append(this.date)        
        .append(this.desc)        
        .append(this.groupId)        
        .append(this.name)        
        .append(this.password)        
        .append(getObjectId())     
        .toHashCode();
	}
    
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing getClass rather than using instanceof means only another Room can be equal,
		// and a null argument gives false.
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		Room that = (Room) obj;
		return new EqualsBuilder()
        .append(this.date, that.date)        
        .append(this.desc, that.desc)        
        .append(this.groupId, that.groupId)        
        .append(this.name, that.name)        
        .append(this.password, that.password)        
        .append(getObjectId(), that.getObjectId())     
        .isEquals();
	}

    /**
     * Scope names are used both as keys in the static query-scope map and as the scope argument of
     * the query and cache helpers.
     */
    public static class Scopes {
        
        public static final String ALL = "all";
        
        public static final String EXACT_MATCH = "exact_match";
        
        public static final String COUNT = "count";
        
        public static final String COUNT_EXACT_MATCH = "count_exact_match";
        
    }

}
