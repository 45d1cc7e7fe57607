/*
 * Cordova plugin that stores a server URL and a user ID sent from JavaScript in static fields,
 * where other Java code reads them through the static getters.
 */
package com.talvoria.cordova.server;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Server extends CordovaPlugin{
    /**
     * Being static, these values are shared by every instance and outlive the plugin object; both
     * stay null until setServerURLAndUserID has run.
     */
    private static String serverURL = null;
    private static String userID = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("setServerURLAndUserID")){
            // If either argument is missing, args.getString throws JSONException, which reaches
            // Cordova in place of a success.
            serverURL = args.getString(0);
            userID = args.getString(1);
            callbackContext.success();
            return true;
        }
        // Other actions return false, so Cordova reports them as not found.
        return false;
    }

    public static String getUserID(){
        return userID;
    }

    public static String getServerURL(){
        return serverURL;
    }

}
