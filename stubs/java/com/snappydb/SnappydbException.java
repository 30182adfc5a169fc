/*
 * Stand-in for SnappydbException of SnappyDB (com.snappydb:snappydb-lib), because SnappyDB can't
 * be had here: its AAR holds Android native libraries that can't load on the JVM. Thrown by the
 * stand-in DB and DBFactory when the store can't be opened, read or written.
 */
package com.snappydb;

public class SnappydbException extends Exception {

    public SnappydbException(String message) {
        super(message);
    }

    public SnappydbException(String message, Throwable cause) {
        super(message, cause);
    }
}
