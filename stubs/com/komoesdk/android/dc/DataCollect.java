// Stand-in for the Komoe SDK's DataCollect analytics service, which no registry here serves: it
// sends nothing and only logs each call under tag DataCollect.
package com.komoesdk.android.dc;

import android.content.Context;
import android.util.Log;

public class DataCollect {
    private static final String TAG = "DataCollect";
    private static final DataCollect INSTANCE = new DataCollect();

    public static DataCollect getInstance() {
        return INSTANCE;
    }

    public void appOnline(Context context) {
        Log.i(TAG, "appOnline " + context.getPackageName());
    }

    public void appOffline(Context context) {
        Log.i(TAG, "appOffline " + context.getPackageName());
    }

    public void appDestroy(Context context) {
        Log.i(TAG, "appDestroy " + context.getPackageName());
    }
}
