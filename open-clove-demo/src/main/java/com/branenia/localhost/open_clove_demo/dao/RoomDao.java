/*
 * Maps Room to the SQLite table ROOM for greenDAO, using ten columns. Each field's Property
 * ordinal is its column position in createTable, its cursor offset in readEntity and one less than
 * its bind index in bindValues, so a new column needs all of these changed together. Dates are
 * kept as epoch milliseconds and null fields as NULL columns. Unlike the cached-request DAO, it
 * keeps a DaoSession and gives it to each room it attaches, which is what Room.update relies on.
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
 * DAO for table ROOM.
 */
public class RoomDao extends AbstractDao<Room, Long> {

    /**
     * Matches the name used in createTable and dropTable.
     */
    public static final String TABLENAME = "ROOM";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_ID");
        /**
         * The back end's id, kept apart from the local _ID key; no unique constraint is declared,
         * so several rows may carry the same one.
         */
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property Desc = new Property(3, String.class, "desc", false, "DESC");
        public final static Property GroupId = new Property(4, String.class, "groupId", false, "GROUP_ID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property Password = new Property(6, String.class, "password", false, "PASSWORD");
        public final static Property Scope = new Property(7, String.class, "scope", false, "SCOPE");
        public final static Property _cacheUpdatedAt = new Property(8, java.util.Date.class, "_cacheUpdatedAt", false, "_CACHE_UPDATED_AT");
        /**
         * Plain INTEGER column with no foreign key, so nothing checks that the APCACHED_REQUEST
         * row exists.
         */
        public final static Property ApCachedRequestId = new Property(9, Long.class, "apCachedRequestId", false, "AP_CACHED_REQUEST_ID");
    }

    /**
     * Stays null when the one-argument constructor is used, so rooms attached by such a DAO get no
     * session and cannot update themselves.
     */
    private DaoSession daoSession;


    public RoomDao(DaoConfig config) {
        super(config);
    }
    
    public RoomDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite never reuse an _ID, even that of a deleted highest row.
        db.execSQL("CREATE TABLE " + constraint + "'ROOM' (" + //
                "'_ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'OBJECT_ID' TEXT," + // 1: objectId
                "'DATE' INTEGER," + // 2: date
                "'DESC' TEXT," + // 3: desc
                "'GROUP_ID' TEXT," + // 4: groupId
                "'NAME' TEXT," + // 5: name
                "'PASSWORD' TEXT," + // 6: password
                "'SCOPE' TEXT," + // 7: scope
                "'_CACHE_UPDATED_AT' INTEGER," + // 8: _cacheUpdatedAt
                "'AP_CACHED_REQUEST_ID' INTEGER);"); // 9: apCachedRequestId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ROOM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Room entity) {
        // Clearing first makes each null field below, left unbound, store NULL instead of the
        // previous room's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        Date date = entity.getDate();
        if (date != null) {
            // The room date goes in as epoch milliseconds and comes back through new Date in
            // readEntity.
            stmt.bindLong(3, date.getTime());
        }
 
        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(4, desc);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(5, groupId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(7, password);
        }
 
        String scope = entity.getScope();
        if (scope != null) {
            stmt.bindString(8, scope);
        }
 
        Date _cacheUpdatedAt = entity.get_cacheUpdatedAt();
        if (_cacheUpdatedAt != null) {
            stmt.bindLong(9, _cacheUpdatedAt.getTime());
        }
 
        Long apCachedRequestId = entity.getApCachedRequestId();
        if (apCachedRequestId != null) {
            // Bind indexes run one above the Property ordinals, so index 10 is ordinal 9.
            stmt.bindLong(10, apCachedRequestId);
        }
    }

    @Override
    protected void attachEntity(Room entity) {
        super.attachEntity(entity);
        // Gives the room this DAO's session so its update method has a DAO to call.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Room readEntity(Cursor cursor, int offset) {
        // isNull is checked for every column, so NULL values come back as null fields rather than
        // as numbers or strings.
        Room entity = new Room( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // desc
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groupId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // password
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // scope
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // _cacheUpdatedAt
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // apCachedRequestId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Room entity, int offset) {
        // Writes the same columns, in the same order as the constructor call above, into a room
        // that already exists.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDesc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroupId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPassword(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setScope(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.set_cacheUpdatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setApCachedRequestId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Room entity, long rowId) {
        // Writes SQLite's row id back into the room, e.g. an insert with a null id landing in row
        // 12 leaves getId() at 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Room entity) {
        // A null room yields a null key.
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
