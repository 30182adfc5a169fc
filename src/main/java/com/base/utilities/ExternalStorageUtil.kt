package com.base.utilities

import android.content.Context
import com.base.BuildConfig
import java.io.File

/**
 * Folders on external storage for downloaded and unpacked books.
 */
object ExternalStorageUtil {

    /**
     * Returns the folder `name` under `/storage/emulated/0/Android/data/<package>/files/`, the same
     * root that AppUtil.getRootDirectoryEpubs() and rootDirectoryUnzipped give, so what is written
     * here is found by the code that reads those paths. The folder is created, because the
     * downloads make their temporary files inside it.
     */
    fun getSDCacheDir(context: Context, name: String): File {
        val dir = File(BuildConfig.EXT_STORAGE_DIR + "Android/data/" + context.packageName + "/files/" + name)
        dir.mkdirs()
        return dir
    }
}
