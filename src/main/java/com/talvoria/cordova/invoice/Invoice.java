/*
 * Cordova plugin that opens MainActivity, the invoice entry screen, for the invoiceInput action
 * and answers JavaScript when that screen returns. execute copies up to four string arguments into
 * fields, passes them to the activity in a Bundle and starts it with request code 1.
 * onActivityResult matches that code and calls success on the saved callback with no payload. Any
 * other action returns false, which Cordova reports as an invalid action.
 */
package com.talvoria.cordova.invoice;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Invoice extends CordovaPlugin {
    
    private CallbackContext callbackContext;
    /**
     * These four fields keep their values between calls and start as empty strings.
     */
    private String productURL = "";
    private String operatorName = "";
    private String operatorCode = "";
    private String enterpriseNo = "";
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.getThreadPool();
    }
    
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        
        this.callbackContext = callbackContext;
        
        // With zero or one argument the fields are left as they were, so the activity gets the
        // values from an earlier call, or empty strings.
        if (args.length() > 1) {
            this.productURL = args.getString(0);
            this.operatorName = args.getString(1);
            this.operatorCode = args.getString(2);
            this.enterpriseNo = args.getString(3);
        }
        if ("invoiceInput".equals(action)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("productURL", this.productURL);
            bundle.putString("operatorName", this.operatorName);
            bundle.putString("operatorCode", this.operatorCode);
            bundle.putString("enterpriseNo", this.enterpriseNo);
            intent.putExtras(bundle);
            intent.setClass(cordova.getActivity(), MainActivity.class);
            // Passing this routes the result back to this plugin's onActivityResult; the 1 here
            // must match the check there.
            cordova.startActivityForResult(
                                           this, intent, 1);
        } else {
            ret = false;
        }
        
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The invoice entry has closed; the invoices it saved went to the back end from its screens.
        if (requestCode == 1) {
            // resultCode and intent are not read, so a cancelled screen also reports success.
            this.callbackContext.success();
        }
    }
    
}
