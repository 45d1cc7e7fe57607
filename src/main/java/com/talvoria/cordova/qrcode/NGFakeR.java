package com.talvoria.cordova.qrcode;

import android.content.Context;

/**
 * Looks up the app's resource ids by type and name, since a plugin's code does not know the app's R class.
 */
public class NGFakeR {
    private final Context context;

    public NGFakeR(Context context) {
        this.context = context;
    }

    /**
     * group is the resource type, such as "layout" or "id". Returns 0 when nothing matches.
     */
    public int getId(String group, String name) {
        return context.getResources().getIdentifier(name, group, context.getPackageName());
    }
}
