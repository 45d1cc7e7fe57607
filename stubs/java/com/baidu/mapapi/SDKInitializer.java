// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    /** The context given at start, which the map's resources are read with. */
    public static Context getContext() {
        return context;
    }
}
