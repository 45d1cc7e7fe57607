/*
 * Cordova plugin with a single action, "openLocalApplication", which receives a package name and
 * an activity class name from JavaScript. It checks whether that package is among the installed
 * packages. If it is, it starts that exact activity; if not, it opens a fixed web page with a view
 * intent. Both launches go through the application context stored in initialize, so initialize
 * must run before execute.
 */
package com.talvoria.cordova.localapplication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

    public class LocalApplication extends CordovaPlugin {
    private final String TAG = LocalApplication.class.getSimpleName();
    private Context context;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.getThreadPool();
        // The application context is not an activity, so any activity started from it needs
        // FLAG_ACTIVITY_NEW_TASK, which both intents below set.
        context = cordova.getActivity().getApplicationContext();
        Log.d(TAG, "initialize");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any action other than "openLocalApplication" returns false, which Cordova reports to
        // JavaScript as an unknown action.
        boolean bresult = false;
        if ("openLocalApplication".equals(action)) {
            // getString throws JSONException when fewer than two arguments arrive; it leaves
            // execute before anything is launched.
            String mPackname = args.getString(0);
            String mClassName = args.getString(1);

            Log.d(TAG, mPackname);
            Log.d(TAG, mClassName);

            if (isInstalled(mPackname)) {
                Log.d(TAG, "installed");
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(mPackname, mClassName);
                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else {
                Log.d(TAG, "not installed");
                Uri uri = Uri.parse("http://www.portalapp.example:8096/portalapp/onlinesite/app.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            // Success is sent once startActivity returns in either branch, so it does not tell
            // JavaScript which branch ran.
            callbackContext.success();//回调
            bresult = true;
        }
        return bresult;
    }

    private boolean isInstalled(String packageName)
    {
        PackageManager pm = context.getPackageManager();
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        // Flags 0 request only basic package info; only packageName is read, and the match below
        // is exact and case-sensitive.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        //从packageInfos中将包名字逐一取出，压入pName list中
        if(!packageInfos.isEmpty()){
            for(int i = 0; i < packageInfos.size(); i++){
                String packName = packageInfos.get(i).packageName;
                pName.add(packName);
                Log.d(TAG, packName);
            }
        }
        //判断pName中是否有目标程序的包名，有表示已安装了该程序
        return pName.contains(packageName);
    }

}
