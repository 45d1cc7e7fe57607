/*
 * Cordova plugin that opens the camera activity and hands its result back to JavaScript. execute
 * keeps the callback and an optional first argument, then starts MainActivity with request code 1.
 * onActivityResult later answers that same callback. When the argument is "0" the saved JPEG is
 * read and returned as Base64; otherwise its file path is returned. A cancelled activity yields an
 * empty string.
 */
package com.talvoria.cordova.invoicecamera;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class InvoiceCamera extends CordovaPlugin {

	/**
	 * Kept between execute and onActivityResult, so a second execute before the activity returns
	 * replaces the callback that gets answered.
	 */
	private CallbackContext callbackContext;
	private String destinationType = "";
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		cordova.getThreadPool();
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		this.callbackContext = callbackContext;
		
		if (data.length()>0) {
			this.destinationType = data.getString(0);
		}
		
		if ("invoicecamera".equals(action)) {
			Intent intent=new Intent();
			intent.setClass(this.cordova.getActivity(), MainActivity.class);  
			cordova.startActivityForResult(this, intent, 1);
        }else{
        	result = false;
        }
		
		return result;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.e("onActivityResult", "done");
		if(requestCode==1){
			if(resultCode==Activity.RESULT_OK){
				String imgPath = data.getStringExtra("path"); 
				try{
					// Example: with argument "0", a 30,000-byte file is read into a 30,000-byte
					// buffer and its Base64 text replaces the path. Any other value, including the
					// default empty string, returns the path unchanged.
					if (this.destinationType.equals("0")) {
						File file=new File(imgPath);
						byte[] buffer = new byte[(int)file.length()];
						try (FileInputStream inputFile = new FileInputStream(file)) {
							inputFile.read(buffer);
						}
						imgPath = Base64.encodeToString(buffer, Base64.DEFAULT);
					}
				}catch(Exception er){
					this.callbackContext.error("Unexpected error");
					return;
				}
				this.callbackContext.success(imgPath);
			}else if(resultCode==Activity.RESULT_CANCELED){
				this.callbackContext.success("");
			}else{
				this.callbackContext.error("Unexpected error");
			}
		}
	}
}
