/*
 * Stand-in for DB of SnappyDB (com.snappydb:snappydb-lib), because SnappyDB can't be had here: its
 * AAR holds Android native libraries that can't load on the JVM. A real key-value store: one file
 * per key in the folder DBFactory opens, each value kept as JSON through Gson (SnappyDB keeps it
 * with Kryo). Only the members the app calls are here.
 */
package com.snappydb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DB {

    // Every DB opened on the folder shares one lock, so a read never meets a half-written value
    // when the app opens the store from several threads at once.
    private static final Object LOCK = new Object();

    // Nulls are written too, so a value reads back with the fields it was stored with.
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final File folder;

    DB(File folder) {
        this.folder = folder;
    }

    /**
     * Stores the value under the key, replacing what was there.
     */
    public void put(String key, Object value) throws SnappydbException {
        synchronized (LOCK) {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileOf(key)), StandardCharsets.UTF_8)) {
                GSON.toJson(value, writer);
            } catch (IOException | JsonParseException e) {
                throw new SnappydbException("Could not put " + key, e);
            }
        }
    }

    /**
     * Reads the value stored under the key as the given class; throws, as SnappyDB does, when
     * the key is absent.
     */
    public <T> T getObject(String key, Class<T> className) throws SnappydbException {
        synchronized (LOCK) {
            File file = fileOf(key);
            if (!file.isFile()) {
                throw new SnappydbException("Key not found: " + key);
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, className);
            } catch (IOException | JsonParseException e) {
                throw new SnappydbException("Could not get " + key, e);
            }
        }
    }

    public boolean exists(String key) throws SnappydbException {
        synchronized (LOCK) {
            return fileOf(key).isFile();
        }
    }

    /**
     * Removes the key; an absent key is no error, as in SnappyDB.
     */
    public void del(String key) throws SnappydbException {
        synchronized (LOCK) {
            File file = fileOf(key);
            if (file.exists() && !file.delete()) {
                throw new SnappydbException("Could not delete " + key);
            }
        }
    }

    /**
     * Each call reads or writes its file whole, so nothing stays open to release.
     */
    public void close() throws SnappydbException {
    }

    /**
     * Keys may hold characters that file names can't, such as '/': they are URL-encoded, '*'
     * too, and the suffix keeps "." and ".." from naming folders.
     */
    private File fileOf(String key) throws SnappydbException {
        try {
            return new File(folder, URLEncoder.encode(key, "UTF-8").replace("*", "%2A") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new SnappydbException("Could not encode " + key, e);
        }
    }
}
