/*
 * Stand-in for FirebaseRemoteConfig of Firebase Remote Config (com.google.firebase:firebase-config),
 * because Firebase can't be had here: there is no Firebase project or Google service to fetch from.
 * The parameters come from the properties file that the Java system property
 * "firebase.remoteconfig" names, e.g. android_feature_student_login=true. Only the members the
 * app calls are here.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Like the real one, fetched values only become current through activate(), and getString
 * answers "" for a parameter that has no active value.
 */
public class FirebaseRemoteConfig {

    // Names the properties file that fetch() reads; set by a run or a test before the app starts.
    private static final String FILE_PROPERTY = "firebase.remoteconfig";

    private static FirebaseRemoteConfig instance;

    // Null until a fetch succeeds, and again once activate() has made it current.
    private Map<String, String> fetched;
    private Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings only throttle calls to Firebase's servers (the minimum fetch interval), and a
     * local file needs no throttling, so they are accepted and have no effect.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the file at once; the returned task is already complete, so its listeners run as soon
     * as the main thread gets to them. It fails when the system property is unset or the file
     * can't be read, as a fetch without network fails on a device.
     */
    public synchronized Task<Void> fetch() {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new FileNotFoundException("System property " + FILE_PROPERTY + " is not set"));
        }

        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }

        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        fetched = values;
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values current. The task's result is false when there was nothing
     * new to activate, as with the real one.
     */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
