/*
 * Stand-in for AndroidLogger of the Logentries Android library (package com.logentries.logger),
 * because that library can't be had here: it is not served, and there is no Logentries account to
 * send to. Each line goes to the Android log instead, under the tag "Logentries".
 */
package com.logentries.logger;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class AndroidLogger {

    private static final String TAG = "Logentries";

    private AndroidLogger() {
    }

    /**
     * Takes the real signature so the call stays as it is. The transport settings and the token
     * only matter for sending to Logentries, so they are not kept. Nothing here does I/O; the
     * IOException is declared because the real one opens its local storage file and the caller
     * catches it.
     */
    public static synchronized AndroidLogger createInstance(Context context, boolean useHttpPost,
            boolean useSsl, boolean isUsingDataHub, String dataHubAddress, int dataHubPort,
            String token, boolean logHostName) throws IOException {
        return new AndroidLogger();
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
