/*
 * Holds the SQL that builds the three tables and the upgrade step. DatabaseHelper calls
 * createTables from onCreate and upgradeTables from onUpgrade.
 */
package com.zalsator.libcommon.db;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseSchema {

    public static void createTables(SQLiteDatabase db) {
        // This column order fixes the cursor indexes DatabaseHelper reads after SELECT *.
        db.execSQL("create table if not exists categories (_id INTEGER PRIMARY KEY  NOT NULL ,parent_id INTEGER NOT NULL,icon TEXT,title TEXT,sort_weight INTEGER);");
        db.execSQL("create table if not exists collections (_id INTEGER PRIMARY KEY  NOT NULL ,category_id INTEGER NOT NULL,descr TEXT,answer TEXT,total_up_vote INTEGER,total_down_vote INTEGER,user_voted VARCHAR,user_fav VARCHAR);");
        db.execSQL("create table if not exists myvault (_id INTEGER PRIMARY KEY  NOT NULL ,descr TEXT,answer TEXT,user_fav VARCHAR,didsent VARCHAR,isflaged VARCHAR,created INTEGER,updated INTEGER);");

    }

    public static void upgradeTables(SQLiteDatabase db, int old, int curr) {
        // Any version increase drops categories and recreates it empty, while collections and
        // myvault keep their data.
        if (curr > old) {
            db.execSQL("DROP TABLE IF EXISTS categories");
            db.execSQL("create table if not exists categories (_id INTEGER PRIMARY KEY  NOT NULL ,parent_id INTEGER NOT NULL,icon TEXT,title TEXT,sort_weight INTEGER);");
        }

    }
}
