/*
 * Application subclass that starts process-wide helpers and exposes a lazily created Manager and
 * Cache. onCreate records itself as the shared instance and hands itself to ResourcesHelper. It
 * then fills both fields through their getters, touches the other singletons in a fixed order and
 * sets the remote-config fetch interval. MultiDex is installed both when the base context is
 * attached and again in onCreate.
 */
package com.base

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.base.helpers.SnappyDBHelper
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.utilities.SharedPreferenceUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class ZalbetecApplication : Application() {
    companion object {
        private var sharedInstance: ZalbetecApplication? = null

        @Synchronized
        fun sharedInstance(): ZalbetecApplication {
            if (sharedInstance == null) {
                sharedInstance = ZalbetecApplication()
            }
            return sharedInstance!!
        }
    }

    private var managerField: Manager? = null
    private var cacheField: Cache? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the calls below, so any of them that calls sharedInstance gets this instance
        // rather than building a new one.
        sharedInstance = this
        MultiDex.install(this)
        ResourcesHelper.init(this)
        // The getters create the objects when absent, so after these two lines both fields are
        // non-null.
        managerField = manager
        cacheField = cache
        Manager.sharedInstance().checkForDownloadedBooksInMemory()
        TrackingManager.sharedInstance()
        SharedPreferenceUtil.sharedInstance(this)
        SnappyDBHelper.sharedInstance()
        setupTimberLogging()
        setupFirebaseRemoteConfig()
    }

    private fun setupTimberLogging() {}

    /**
     * Fetched remote values are reused for at least 3600 seconds, one hour, before a new fetch is
     * made.
     */
    private fun setupFirebaseRemoteConfig() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
    }

    /**
     * Created on the first read if onCreate has not already done so, then reused.
     */
    val manager: Manager
        get() {
            if (managerField == null) {
                managerField = Manager()
            }
            return managerField!!
        }
    val cache: Cache
        get() {
            if (cacheField == null) {
                cacheField = Cache()
            }
            return cacheField!!
        }
}
