/*
 * Stand-in for DBFactory of SnappyDB (com.snappydb:snappydb-lib), because SnappyDB can't be had
 * here: its AAR holds Android native libraries that can't load on the JVM. Opens the stand-in DB,
 * a key-value store kept as files in a folder of the app's files dir.
 */
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    // The folder name SnappyDB gives its default database in the files dir.
    private static final String DEFAULT_DBNAME = "snappydb";

    private DBFactory() {
    }

    /**
     * Opens the app's default database; what earlier openings stored is there again.
     */
    public static DB open(Context context) throws SnappydbException {
        File folder = new File(context.getFilesDir(), DEFAULT_DBNAME);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SnappydbException("Could not create the database folder " + folder);
        }
        return new DB(folder);
    }
}
