/*
 * Bridges JavaScript to a native map picker: the "openMap" action starts MapActivity with
 * latitude, longitude and address extras, and that activity's result is later turned into a JSON
 * success or an error string. The callback from execute is kept in a field because the answer is
 * sent from onActivityResult, which runs after execute has returned; request code 1 ties the two
 * calls together.
 */
package com.talvoria.cordova.baidumap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMap extends CordovaPlugin
{
    /**
     * Only the latest execute call's callback is kept, and onActivityResult always answers through
     * it.
     */
    private CallbackContext callbackContext;
         
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        this.callbackContext = callbackContext;
        Context context = cordova.getActivity();
        boolean flag = true;

        // The action name is matched ignoring case, so "OPENMAP" also works; any other action
        // returns false.
        if(action.equalsIgnoreCase("openMap")){
            JSONObject arg_object = args.optJSONObject(0);

            // optDouble yields NaN when a key is missing or not numeric.
            double latitude = arg_object.optDouble("latitude");
            double longitude = arg_object.optDouble("longitude");
            String address = arg_object.optString("address");
            Intent intent = new Intent(context, MapActivity.class);

            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("address", address);
            // Passing this plugin as the target routes the finished activity back to its
            // onActivityResult, where request code 1 is checked.
            cordova.startActivityForResult(this, intent, 1);
        }else{
          flag = false;
        }

        return flag;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(requestCode == 1){
            // 检查处理是否成功
            if( resultCode == Activity.RESULT_OK){
                Bundle res = intent.getExtras();

                JSONObject jo = new JSONObject();
                try{
                    // Coordinates arrive as strings because MapActivity stores them with
                    // Double.toString; "name" and "address" are renamed "place" and "detailaddr"
                    // for the caller.
                    jo.put("lat", res.getString("lat"));
                    jo.put("lng", res.getString("lng"));
                    jo.put("place", res.getString("name"));
                    jo.put("detailaddr", res.getString("address"));
                    callbackContext.success(jo);
                }catch (JSONException e) {
                    callbackContext.error("Unexpected error");
                    e.printStackTrace();
                }

            }else if( resultCode == Activity.RESULT_CANCELED ){
                callbackContext.error("not select");
            }else{
                // 未知异常处理
                callbackContext.error("Unexpected error");
            }
        }
    }
}
