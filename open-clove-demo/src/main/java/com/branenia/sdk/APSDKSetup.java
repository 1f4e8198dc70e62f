package com.branenia.sdk;

import android.content.Context;

import com.branenia.rails_droid.RemoteObject;
import com.branenia.sdk.cache.DBStoreType;
import com.branenia.sdk.cache.ICacheManager;
import com.branenia.sdk.cache.greendao.CacheManager;
import com.branenia.sdk.config.Config;

/**
 * The SDK's one-call setup: back-end URLs and the local cache.
 */
public final class APSDKSetup {

    /** Set together with Config.DEBUG_MODE (see APSetup). */
    public static boolean DEBUG_MODE = false;

    private static DBStoreType dbStoreType = DBStoreType.FILE;

    private static ICacheManager cacheManager;

    /** Any URL but appUrl and authUrl may be null; so may authenticatableClass. */
    public static void setup(String appUrl, String authUrl, String deauthUrl, String subscribeUrl, String unsubscribeUrl,
            Class<? extends RemoteObject> authenticatableClass) {
        Config config = Config.getInstance();
        config.setBaseUrl(appUrl);
        config.setAuthUrl(authUrl);
        config.setDeauthUrl(deauthUrl);
        config.setSubscribeUrl(subscribeUrl);
        config.setUnsubscribeUrl(unsubscribeUrl);
        config.setAuthenticatableObjectClazz(authenticatableClass);
    }

    /** Read by the next setupOrm. */
    public static void setDBStoreType(DBStoreType type) {
        dbStoreType = type;
    }

    public static DBStoreType getDBStoreType() {
        return dbStoreType;
    }

    public static void setCacheManager(ICacheManager manager) {
        cacheManager = manager;
    }

    /**
     * CacheManager.getInstance() until another is set. Its cache is empty until setupOrm.
     */
    public static ICacheManager getCacheManager() {
        return cacheManager != null ? cacheManager : CacheManager.getInstance();
    }

    public static void setupOrm(Context context) {
        ICacheManager manager = getCacheManager();
        manager.setAndroidContext(context);
        manager.setupOrm(dbStoreType);
    }

    /** Closes the cache: remote calls go on, cache reads are empty and writes skipped. */
    public static void disableOrm() {
        getCacheManager().disableOrm();
    }
}
