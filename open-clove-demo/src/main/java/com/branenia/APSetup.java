/*
 * Static entry points that forward the demo app's configuration to the SDK. setup registers the
 * backend API, password callback and sign-out endpoints with APSDKSetup. setupOrm configures the
 * shared CacheManager singleton's database name and context, hands that same manager to both
 * APSDKSetup and APObject, and only then calls APSDKSetup.setupOrm. The debug toggles write one
 * value to two separate flags.
 */
package com.branenia;

import android.content.Context;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.sdk.APObject;
import com.branenia.sdk.APSDKSetup;
import com.branenia.sdk.cache.DBStoreType;
import com.branenia.sdk.cache.greendao.CacheManager;
import com.branenia.sdk.config.Config;

public final class APSetup {
    public static void setup() {
        APSDKSetup.setup(
            "https://demo-backend.example/api/v2",
            "https://demo-backend.example/auth/password/callback",
            "https://demo-backend.example/auth/signout",
            null,
            null,
            null
        );
    }

    public static void setBaseUrl(final String baseUrl) {
        Config.getInstance().setBaseUrl(baseUrl);
    }

    public static void enableDebugMode() {
        // The chained assignment sets Config.DEBUG_MODE first, then copies the same value into
        // APSDKSetup.DEBUG_MODE, so the two flags never disagree after either toggle.
        APSDKSetup.DEBUG_MODE = Config.DEBUG_MODE = true;
    }

    public static void disableDebugMode() {
        APSDKSetup.DEBUG_MODE = Config.DEBUG_MODE = false;
    }

    public static void shutdownServices() {
        RemoteRailsConfig.getInstance().shutdownServices();
    }

    public static void setDBStoreType(DBStoreType type) {
        APSDKSetup.setDBStoreType(type);
    }

    public static DBStoreType getDBStoreType() {
        return APSDKSetup.getDBStoreType();
    }

    public static void setupOrm(Context androidContext) {
        CacheManager cacheManager = CacheManager.getInstance();
        // The name and context are set on the singleton before it is registered and before
        // APSDKSetup.setupOrm runs, so the ORM setup sees a fully configured manager.
        cacheManager.setDatabaseName("open_clove_demo_db");
        cacheManager.setAndroidContext(androidContext);

        APSDKSetup.setCacheManager(cacheManager);
        APObject.setCacheManager(cacheManager);
        APSDKSetup.setupOrm(androidContext);
    }

    public static void disableOrm() {
        APSDKSetup.disableOrm();
    }

}
