/*
 * Answers Cordova calls that check for a newer Android build and open its download link. The two
 * check actions read a bundled asset, www/versionAndroid.xml, and parse it with ParseXmlService to
 * find a remote descriptor URL. They then fetch and parse that descriptor and compare its
 * buildCode with the installed versionName, while getUpdateContent fetches a descriptor from a URL
 * passed by JavaScript. Results live in shared fields: releaseNotes is what execute sends back,
 * and serviceUrl is what download later opens, so download acts only after an earlier call has set
 * it. All work runs synchronously inside execute.
 */
package com.talvoria.cordova.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class VersionManager extends CordovaPlugin {
    /**
     * Replaced by each execute call, so it refers to the most recent request; every answer is sent
     * through it before execute returns.
     */
    public CallbackContext callbackContext;

    /**
     * Download link set by getUpdateContent or by a check that found a newer build; it stays null
     * until then, and downloadApk does nothing while it is null.
     */
    private String serviceUrl = null;
    private Context mContext;
     private String releaseNotes;
    /**
     * Last parsed descriptor; the keys read from it are url, releaseNotes and buildCode, and each
     * fetch overwrites it.
     */
    HashMap<String, String> mHashMap;


     /**
     * Executes the request and returns PluginResult.
     *
     * @param action
     *            The action to execute.
     * @param args
     *            JSONArray of arguments for the plugin.
     * @param callbackContext
     *            The callback id used when calling back into JavaScript.
     * @return Always true.
     * @throws JSONException
     */
    @Override
    public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        boolean isUpdate;
        if (action.equals("checkUpdate")) {
             // Both outcomes go to success: the release notes when a newer build was found,
             // otherwise an empty string.
             if (this.checkUpdate()) {
                 this.callbackContext.success(releaseNotes);
             } else {
                 this.callbackContext.success("");
             }

        } else if (action.equals("checkInnerUpdate")) {
            if (this.isInnerUpdate()) {
                this.callbackContext.success(releaseNotes);
             } else {
                 this.callbackContext.success("");
             }
        } else if (action.equals("getUpdateContent")) {
            // Exactly one argument, the descriptor URL, is accepted; any other count answers with
            // an error and fetches nothing.
            if (args.length() != 1) {
                this.callbackContext.error("参数个数错误");
            } else {
                String serverURL = args.getString(0);
                this.getUpdateContent(serverURL);
                if (releaseNotes != null) {
                    this.callbackContext.success(releaseNotes);
                } else {
                    this.callbackContext.error("获取更新内容失败");
                }
            }
        } else if (action.equals("download")) {
            // Succeeds with the text "true" only if a stored serviceUrl was handed to the system
            // viewer; "false" means no earlier call supplied one.
            isUpdate = this.downloadApk();
            if (isUpdate) {
                this.callbackContext.success("true");
            } else {
                this.callbackContext.success("false");
            }
        }
        // An action name not listed above also returns true, and no callback is sent for it.
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK, which
        // downloadApk adds.
        mContext = cordova.getActivity().getApplicationContext();
    }

    public boolean checkUpdate(){
        return isUpdate();
    }

    private void getUpdateContent(String serverURL){
        try {
            ParseXmlService service = new ParseXmlService();
            InputStream inStream = this.getInputStreamFromUrl(serverURL);
            mHashMap = service.parseXml(inStream);
        } catch (Exception e) {
            e.printStackTrace();
            // nothing from an earlier fetch is answered for this one
            mHashMap = null;
            releaseNotes = null;
        }
        if (null != mHashMap) {
            // Unlike the check methods, this stores the link without comparing versions, so a
            // following download opens it regardless.
            serviceUrl = String.valueOf(mHashMap.get("url"));
            releaseNotes = mHashMap.get("releaseNotes");
            if (releaseNotes == null) {
                releaseNotes = "";
            }
        }
    }

    public boolean downloadApk() {
        boolean ret = false ;
        if (null != serviceUrl) {
            // ACTION_VIEW lets the system choose the activity that handles the link; nothing is
            // downloaded by this class itself.
            Uri uri = Uri.parse(this.serviceUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            ret = true;
        }
        return ret;
    }

    public boolean isInnerUpdate(){
        // Compares all three parts: installed 1.2.3 against server 1.2.4 returns true, against
        // 1.2.3 or 1.1.9 returns false.
        String versionName = getVersionName(mContext);

        String[] versions = versionName.split("\\.");
        int versionOne;
        int versionTwo;
        int versionThree;

       if (versions.length == 3) {
          versionOne = Integer.valueOf(versions[0]) ;
          versionTwo = Integer.valueOf(versions[1]) ;
          versionThree = Integer.valueOf(versions[2]) ;
       } else {
           return false;
       }

        try {
            AssetManager assets = mContext.getAssets();
            ParseXmlService service = new ParseXmlService();
            // The bundled asset only tells where to look: its url entry addresses the remote
            // descriptor, whose parsed map then replaces this one.
            mHashMap = service.parseXml(assets.open("www/versionAndroid.xml"));
            String serverUrl = String.valueOf(mHashMap.get("url"));
            InputStream inStream = this.getInputStreamFromUrl(serverUrl);
            mHashMap = service.parseXml(inStream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (null != mHashMap) {
            // Notes are stored before the comparison, so they change even when the result is
            // false; execute then sends an empty string instead.
            releaseNotes = mHashMap.get("releaseNotes");
            if (releaseNotes == null) {
                releaseNotes = "";
            }
            String serviceVersionName = mHashMap.get("buildCode");
            String[] serviceVersions = serviceVersionName.split("\\.");
            if (serviceVersions.length == 3) {
                int serviceVersionOne = Integer.valueOf(serviceVersions[0]) ;
                int serviceVersionTwo = Integer.valueOf(serviceVersions[1]) ;
                int serviceVersionThree = Integer.valueOf(serviceVersions[2]) ;
                // Ordered part by part: a higher major wins outright, otherwise an equal major
                // with a higher minor, otherwise both equal with a higher patch.
                if (serviceVersionOne > versionOne
                        || (serviceVersionOne == versionOne && serviceVersionTwo > versionTwo)
                        || (serviceVersionOne == versionOne && serviceVersionTwo == versionTwo && serviceVersionThree > versionThree)) {
                    // serviceUrl is replaced only when the server build is newer, which is what a
                    // following download then opens.
                    this.serviceUrl = String.valueOf(mHashMap.get("url"));
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * Same flow as isInnerUpdate but compares major and minor only: installed 1.2.3 against server
     * 1.2.9 returns false, against 1.3.0 returns true; both names still need three parts.
     */
    private boolean isUpdate() {
         String versionName = getVersionName(mContext);
         String[] versions = versionName.split("\\.");
        int versionOne;
        int versionTwo;
        if (versions.length == 3 ) {
            versionOne = Integer.valueOf(versions[0]) ;
            versionTwo = Integer.valueOf(versions[1]) ;
        } else {
            return false;
        }

        try {
            AssetManager assets = mContext.getAssets();
            ParseXmlService service = new ParseXmlService();
            mHashMap = service.parseXml(assets.open("www/versionAndroid.xml"));
            String serverUrl = String.valueOf(mHashMap.get("url"));
            InputStream inStream = this.getInputStreamFromUrl(serverUrl);
            mHashMap = service.parseXml(inStream);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (null != mHashMap) {
            releaseNotes = mHashMap.get("releaseNotes");
            if (releaseNotes == null) {
                releaseNotes = "";
            }
            String serviceVersionName = mHashMap.get("buildCode");
            String[] serviceVersions = serviceVersionName.split("\\.");
            if (serviceVersions.length == 3) {
                int serviceVersionOne = Integer.valueOf(serviceVersions[0]) ;
                int serviceVersionTwo = Integer.valueOf(serviceVersions[1]) ;
                if (serviceVersionOne > versionOne
                        || (serviceVersionOne == versionOne && serviceVersionTwo > versionTwo)) {
                    this.serviceUrl = String.valueOf(mHashMap.get("url"));
                    return true;
                }
            } else {
                return  false;
            }
        }
        return false;
    }

    public InputStream getInputStreamFromUrl(String urlStr)
            throws MalformedURLException, IOException {
        // Replaces the thread's StrictMode policy with one that only logs disk and network access,
        // so this blocking request proceeds on a thread whose previous policy could have rejected
        // it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build();
            StrictMode.setThreadPolicy(policy);
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().build());
        }
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // Five seconds to establish the connection (5 * 1000 ms).
        urlConn.setConnectTimeout(5 * 1000);
        // getInputStream performs the request, so connection failures and HTTP error statuses
        // surface here as IOException; the returned stream goes straight to
        // ParseXmlService.parseXml.
        return urlConn.getInputStream();
    }
    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    private String getVersionName(Context ctx) {
        String versionName = null;
        try
        {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
