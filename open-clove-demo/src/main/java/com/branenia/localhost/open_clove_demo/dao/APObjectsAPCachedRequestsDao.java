/*
 * greenDAO mapping of APObjectsAPCachedRequests onto a two-column table with no primary key.
 * Because the key type is Void, readKey, getKey and updateKeyAfterInsert all return null.
 * bindValues writes the two fields by position, and both readEntity overloads read them back in
 * the same order: apObjectId first, then apCachedRequestId.
 */
package com.branenia.localhost.open_clove_demo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class APObjectsAPCachedRequestsDao extends AbstractDao<APObjectsAPCachedRequests, Void> {

    public static final String TABLENAME = "APOBJECTS_APCACHED_REQUESTS";

    public static class Properties {
        /**
         * Ordinals 0 and 1 match the column order in createTable and the cursor offsets in
         * readEntity. The false flag marks neither column as a primary key.
         */
        public final static Property ApObjectId = new Property(0, Long.class, "apObjectId", false, "AP_OBJECT_ID");
        public final static Property ApCachedRequestId = new Property(1, Long.class, "apCachedRequestId", false, "AP_CACHED_REQUEST_ID");
    }


    public APObjectsAPCachedRequestsDao(DaoConfig config) {
        super(config);
    }
    
    public APObjectsAPCachedRequestsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS
        // 'APOBJECTS_APCACHED_REQUESTS' (...)", so running it on a database that already has the
        // table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'APOBJECTS_APCACHED_REQUESTS' (" + //
                "'AP_OBJECT_ID' INTEGER," + // 0: apObjectId
                "'AP_CACHED_REQUEST_ID' INTEGER);"); // 1: apCachedRequestId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APOBJECTS_APCACHED_REQUESTS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, APObjectsAPCachedRequests entity) {
        // Clearing first means a null field stays unbound, which SQLite stores as NULL, instead of
        // keeping the previous entity's value on a reused statement. Bind indices are 1-based:
        // apObjectId goes to 1 and apCachedRequestId to 2.
        stmt.clearBindings();
 
        Long apObjectId = entity.getApObjectId();
        if (apObjectId != null) {
            stmt.bindLong(1, apObjectId);
        }
 
        Long apCachedRequestId = entity.getApCachedRequestId();
        if (apCachedRequestId != null) {
            stmt.bindLong(2, apCachedRequestId);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no key column, so there is nothing to read.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public APObjectsAPCachedRequests readEntity(Cursor cursor, int offset) {
        // The offset is the cursor column where this entity begins. For example, offset 2 reads
        // columns 2 and 3. The isNull checks keep SQL NULL as null, whereas getLong alone would
        // yield 0.
        APObjectsAPCachedRequests entity = new APObjectsAPCachedRequests( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // apObjectId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // apCachedRequestId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, APObjectsAPCachedRequests entity, int offset) {
        // Fills an existing instance using the same column mapping as the constructing overload,
        // overwriting both fields.
        entity.setApObjectId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setApCachedRequestId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(APObjectsAPCachedRequests entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(APObjectsAPCachedRequests entity) {
        // No key exists, so entities cannot be looked up or deleted by key through this value.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
