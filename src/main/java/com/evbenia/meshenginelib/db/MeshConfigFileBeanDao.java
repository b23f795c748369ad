/*
 * Maps MeshConfigFileBean objects to rows of mesh_config_file_table and back. DaoMaster creates
 * and drops the table through the static methods. The bindValues overloads write id, network name,
 * provision name, file path and enable in column order. The readEntity methods read the same order
 * from a cursor at offset, and updateKeyAfterInsert copies the new row id into the bean. The
 * enable flag is a nullable Boolean stored as an INTEGER column.
 */
package com.evbenia.meshenginelib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.evbenia.meshenginelib.db.bean.MeshConfigFileBean;

/**
 * DAO for table "mesh_config_file_table", in the form greenDAO's generator writes (its Gradle plugin is not
 * part of this build).
 */
public class MeshConfigFileBeanDao extends AbstractDao<MeshConfigFileBean, Long> {

    public static final String TABLENAME = "mesh_config_file_table";

    /**
     * Properties of entity MeshConfigFileBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column position, and ordinal + 1 is the bind index used in
         * bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NetworkName = new Property(1, String.class, "networkName", false, "network_name");
        public final static Property ProvisionName = new Property(2, String.class, "provisionName", false, "provision_name");
        public final static Property FilePath = new Property(3, String.class, "filePath", false, "file_path");
        /**
         * A Boolean property backed by an INTEGER column: 1 for true, 0 for false, NULL for null.
         */
        public final static Property Enable = new Property(4, Boolean.class, "enable", false, "enable");
    }


    public MeshConfigFileBeanDao(DaoConfig config) {
        super(config);
    }
    
    public MeshConfigFileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists true gives CREATE TABLE IF NOT EXISTS "mesh_config_file_table"
        // (...), while false fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is UNIQUE, so several rows may share a network or provision name.
        db.execSQL("CREATE TABLE " + constraint + "\"mesh_config_file_table\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"network_name\" TEXT," + // 1: networkName
                "\"provision_name\" TEXT," + // 2: provisionName
                "\"file_path\" TEXT," + // 3: filePath
                "\"enable\" INTEGER);"); // 4: enable
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"mesh_config_file_table\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MeshConfigFileBean entity) {
        // Clearing matters because statements are reused. A null field skips its bind and must
        // stay NULL rather than keep the previous entity's value.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, and SQLite then assigns the next row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String networkName = entity.getNetworkName();
        if (networkName != null) {
            stmt.bindString(2, networkName);
        }
 
        String provisionName = entity.getProvisionName();
        if (provisionName != null) {
            stmt.bindString(3, provisionName);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(4, filePath);
        }
 
        // The Boolean is unboxed only after the null check. true binds 1 and false binds 0, while
        // null leaves the column NULL.
        Boolean enable = entity.getEnable();
        if (enable != null) {
            stmt.bindLong(5, enable ? 1L: 0L);
        }
    }

    /**
     * Same binding for the platform statement type; both overloads must keep the same indexes and
     * encoding.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MeshConfigFileBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String networkName = entity.getNetworkName();
        if (networkName != null) {
            stmt.bindString(2, networkName);
        }
 
        String provisionName = entity.getProvisionName();
        if (provisionName != null) {
            stmt.bindString(3, provisionName);
        }
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(4, filePath);
        }
 
        Boolean enable = entity.getEnable();
        if (enable != null) {
            stmt.bindLong(5, enable ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only column 0, counting from offset, where this entity's columns start in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MeshConfigFileBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the bean constructor's order. NULL columns become null fields.
        MeshConfigFileBean entity = new MeshConfigFileBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // networkName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // provisionName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // filePath
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // enable
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MeshConfigFileBean entity, int offset) {
        // Refreshes an existing instance in place, with the same column order and enable decoding
        // as the constructor version.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNetworkName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProvisionName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFilePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEnable(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(MeshConfigFileBean entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so the row id is the _id value. Writing it back lets later
        // update and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MeshConfigFileBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MeshConfigFileBean entity) {
        // A null id means the bean has not been inserted. The entity itself must not be null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() to rewrite stored rows.
        return true;
    }
    
}
