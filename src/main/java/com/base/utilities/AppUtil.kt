/*
 * Static helpers in a companion object, most of which read the application context from
 * ZalbetecApplication.sharedInstance() instead of taking one as a parameter, so they work only
 * once that instance is available. They report network state and whether the installed version
 * name marks a development build, read an asset as UTF-8 text, build download URLs and relative
 * storage paths, and read the app label. restartApp uses getApplicationName's result to choose
 * which splash activity starts in a fresh task. Platform failures are logged through Timber and
 * become false or null results rather than being thrown.
 */
package com.base.utilities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.base.BuildConfig
import com.base.ZalbetecApplication
import java.io.IOException
import timber.log.Timber

class AppUtil {

    companion object {
        fun isConnected(): Boolean {
                val connectivityManager = ZalbetecApplication.sharedInstance().applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                var bConnected: Boolean
                try {
                    // activeNetworkInfo is read twice; if the second read returns null, the
                    // NullPointerException is caught below and the result is false.
                    bConnected = connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo.isConnectedOrConnecting
                } catch (e: NullPointerException) {
                    Timber.e(e)
                    bConnected = false
                }

                if (!bConnected) {
                    Timber.e("No connection: ConnectivityManager reported that no connection is active")
                }
                return bConnected
            }

        val isDevVersion: Boolean
            get() {
                var bDev = false
                val context = ZalbetecApplication.sharedInstance().applicationContext
                var strVersion: String? = null
                try {
                    strVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    Timber.e(e)
                }

                // The match is case-sensitive: a versionName such as "1.2-DEV" gives true, while
                // "1.2-dev", a null name or a failed package lookup gives false.
                if (strVersion != null && strVersion.contains("DEV")) {
                    bDev = true
                }
                return bDev
            }

        fun loadJSONFromAsset(fileToLoad: String): String? {
            var json: String? = null
            try {
                val context = ZalbetecApplication.sharedInstance().applicationContext
                val `is` = context.assets.open(fileToLoad)

                val size = `is`.available()

                val buffer = ByteArray(size)

                `is`.read(buffer)

                `is`.close()

                json = String(buffer, charset("UTF-8"))


            } catch (ex: IOException) {
                Timber.e(ex)
                // A missing asset or a read error yields null, so callers must handle a null
                // result.
                return null
            }

            return json

        }

        fun getUrl(id: String, url: String): String {
            // Plain concatenation: with id "42" and url "index.html" the result is URL_DOWNLOAD
            // followed by "42/pages/index.html", so URL_DOWNLOAD must supply its own trailing
            // separator.
            return BuildConfig.URL_DOWNLOAD + id + "/pages/" + url
        }

        val rootDirectoryUnzipped: String
            get() {
                val context = ZalbetecApplication.sharedInstance().applicationContext
                val packageName = context.packageName
                // Returns a relative path with no leading slash; for package name "com.example" it
                // gives "Android/data/com.example/files/unzipped/", and the epubs path below is
                // built the same way.
                return "Android/data/packageName/files/unzipped/".replace("packageName", packageName)
            }

        fun getRootDirectoryEpubs(): String {
                val context = ZalbetecApplication.sharedInstance().applicationContext
                val packageName = context.packageName
                return "Android/data/packageName/files/epubs/".replace("packageName", packageName)
            }

        fun getApplicationName(context: Context): String {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            // A labelRes of 0 means the label was set as a literal, so nonLocalizedLabel is used
            // instead of a string resource.
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
        }

        fun restartApp(activity: AppCompatActivity) {
            val i = Intent()
            // CLEAR_TASK together with NEW_TASK removes the existing task before the splash
            // activity starts, so it opens on an empty back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val context = activity.applicationContext
            val appName = getApplicationName(context)
            // Only an exact label match selects the first splash component; every other label
            // falls back to the second.
            if (appName == "Zalbetec") {
                        i.component = ComponentName("se.zalbetec", "se.zalbetec.SplashZalbetecActivity")
            } else {
                        i.component = ComponentName("com.hikaya", "com.hikaya.SplashActivity")
            }

            ContextCompat.startActivity(activity, i, null)
        }
    }

}
