package com.talvoria.cordova.album;

import android.content.Context;

import com.talvoria.cordova.qrcode.NGFakeR;

/**
 * Static form of {@link NGFakeR}: the id of the app's resource of that type and name.
 */
public class FakeR {
    /**
     * Returns 0 when the app has no resource of that type and name.
     */
    public static int getId(Context context, String group, String name) {
        return new NGFakeR(context).getId(group, name);
    }
}
