package com.branenia.sdk.cache;

/**
 * Where setupOrm keeps the cache database: a file in the app's database folder, or memory only
 * (gone when the ORM is disabled or the process ends).
 */
public enum DBStoreType {
	FILE,
	MEMORY
}
