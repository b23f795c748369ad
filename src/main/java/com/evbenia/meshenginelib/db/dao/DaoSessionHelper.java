/*
 * Holds one process-wide greenDAO session on the mesh_data.db database; init must run before any
 * DAO helper calls getSession, and destroy closes it so that a later init opens it again.
 */
package com.evbenia.meshenginelib.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evbenia.meshenginelib.db.DaoMaster;
import com.evbenia.meshenginelib.db.DaoSession;
import com.evbenia.meshenginelib.log.LogHelper;

public abstract class DaoSessionHelper {
    private static final String TAG = "DaoSessionHelper";
    private static DaoSession session;

    private static final String DB_NAME = "mesh_data.db";

    /**
     * Repeated calls do nothing while a session exists, so the Context passed first is the one
     * used.
     */
    public static void init(Context context) {
        if (session == null) {
            LogHelper.INSTANCE.i(TAG, "DaoSessionHelper init");
            DaoMaster.DevOpenHelper ormHelper = new DaoMaster.DevOpenHelper(context, DB_NAME);
            SQLiteDatabase sqLiteDatabase = ormHelper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(sqLiteDatabase);
            session = daoMaster.newSession();
        }
    }

    public static void destroy() {
        if (session != null) {
            // The database the session was opened on is closed, so the next init opens it anew.
            session.getDatabase().close();
            session = null;
        }
        LogHelper.INSTANCE.i(TAG, "DaoSessionHelper destroy");
    }

    public static DaoSession getSession() {
        if (session == null) {
            // Thrown for any call before init or after destroy; every DAO helper's getDao goes
            // through here.
            throw new RuntimeException("");
        }
        return session;
    }
}
