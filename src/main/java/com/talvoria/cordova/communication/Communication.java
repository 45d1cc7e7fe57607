/*
 * Cordova plugin that hands three JavaScript actions to Android's own apps through intents:
 * placing a call, opening an SMS composer with optional text, and showing the contact list.
 * initialize keeps the application context, and each helper uses it to start its activity, so
 * initialize must run before execute. execute calls success with "true" right after startActivity
 * returns, not when the call or message is done.
 */
package com.talvoria.cordova.communication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Communication extends CordovaPlugin {
	/**
	 * An application context, not an Activity, which is why every intent below adds
	 * FLAG_ACTIVITY_NEW_TASK; Android requires that flag to start an activity from a non-activity
	 * context.
	 */
	private Context mContext;
	/**
	 * Replaced on every execute call, so it only holds the callback of the latest request.
	 */
	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;

		if (action.equals("callPhone")) {
			String phoneNumber = args.getString(0);
			this.callPhone(phoneNumber);
			this.callbackContext.success("true");
		} else if (action.equals("sendSMS")) {
			String phoneNumber = args.getString(0);
			this.sendSMS(phoneNumber);
			this.callbackContext.success("true");
		} else if (action.equals("goToContactsView")) {
			this.goToContactsView();
			this.callbackContext.success("true");
		}
		// Returns true for any action; an unrecognised one gets no callback at all.
		return true;
	}
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    
    {
        super.initialize(cordova, webView);
        mContext = cordova.getActivity().getApplicationContext();
    }

	// 拨打电话
	private void callPhone(String phoneNumber) {
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Intent it = new Intent();
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// ACTION_CALL starts the call at once instead of opening the dialer, which needs the
		// CALL_PHONE permission.
		it.setAction(Intent.ACTION_CALL);
		it.setData(uri);
		mContext.startActivity(it);
	}

	// 发送短信或彩信
	private void sendSMS(String phoneNumber) {
		String bodyString = "";
		// Input like "10086?body=hi" splits into number "10086" and body "hi"; the extra
		// substring(1) drops the one character right after "?body", when there is one.
		if (phoneNumber.contains("?body")) {
			int index = phoneNumber.indexOf("?body");
			String rest = phoneNumber.substring(index + 5).trim();
			bodyString = rest.length() > 0 ? rest.substring(1) : "";
			phoneNumber = phoneNumber.substring(0, index).trim();
		}

		Uri uri = Uri.parse("smsto:" + phoneNumber);
		Intent it = new Intent();
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setAction(Intent.ACTION_SENDTO);
		// Empty unless the input carried "?body".
		it.putExtra("sms_body", bodyString);
		it.setType("vnd.android-dir/mms-sms");
		it.setData(uri);
		mContext.startActivity(it);
	}

	// 跳转到通讯录列表页面
	private void goToContactsView() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		intent.setData(ContactsContract.Contacts.CONTENT_URI);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
