/*
 * Maps APCachedRequest to the SQLite table APCACHED_REQUEST for greenDAO. Each Property ordinal is
 * the column's position in createTable, its cursor offset in readEntity, and one less than its
 * bind index in bindValues, so the three must change together. Dates travel as milliseconds since
 * the epoch, and null fields become NULL columns.
 */
package com.branenia.localhost.open_clove_demo.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table APCACHED_REQUEST.
 */
public class APCachedRequestDao extends AbstractDao<APCachedRequest, Long> {

    public static final String TABLENAME = "APCACHED_REQUEST";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        public final static Property Scope = new Property(1, String.class, "scope", false, "SCOPE");
        public final static Property Parameter = new Property(2, String.class, "parameter", false, "PARAMETER");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property _cacheUpdatedAt = new Property(4, java.util.Date.class, "_cacheUpdatedAt", false, "_CACHE_UPDATED_AT");
    }


    public APCachedRequestDao(DaoConfig config) {
        super(config);
    }
    
    public APCachedRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may hand out the id of a
        // deleted highest row again, unlike the ROOM table.
        db.execSQL("CREATE TABLE " + constraint + "'APCACHED_REQUEST' (" + //
                "'_ID' INTEGER PRIMARY KEY ," + // 0: id
                "'SCOPE' TEXT," + // 1: scope
                "'PARAMETER' TEXT," + // 2: parameter
                "'TYPE' TEXT," + // 3: type
                "'_CACHE_UPDATED_AT' INTEGER);"); // 4: _cacheUpdatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APCACHED_REQUEST'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, APCachedRequest entity) {
        // The statement can be reused across entities. Clearing it first makes each null field
        // below, which is left unbound, store NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _ID unbound, so SQLite picks the row id on insert.
            stmt.bindLong(1, id);
        }
 
        String scope = entity.getScope();
        if (scope != null) {
            stmt.bindString(2, scope);
        }
 
        String parameter = entity.getParameter();
        if (parameter != null) {
            stmt.bindString(3, parameter);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        Date _cacheUpdatedAt = entity.get_cacheUpdatedAt();
        if (_cacheUpdatedAt != null) {
            // Stored as epoch milliseconds, e.g. new Date(0) is written as 0 and read back as the
            // same instant.
            stmt.bindLong(5, _cacheUpdatedAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public APCachedRequest readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL column yields null instead of being
        // read as a number or string.
        APCachedRequest entity = new APCachedRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // scope
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // parameter
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // _cacheUpdatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, APCachedRequest entity, int offset) {
        // Refills an existing entity in place, using the same column order as the constructor call
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setScope(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParameter(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.set_cacheUpdatedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(APCachedRequest entity, long rowId) {
        // Puts the row id SQLite assigned back into the entity, e.g. an insert with a null id that
        // lands in row 7 leaves getId() at 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(APCachedRequest entity) {
        // A null entity has no key rather than causing an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
