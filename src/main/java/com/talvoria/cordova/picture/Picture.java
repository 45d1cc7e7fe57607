package com.talvoria.cordova.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends CordovaPlugin {
	private static final int REQUEST_CODE = 195543262;
	/**
	 * Must equal the viewer's RESULT_CODE_FORWARD.
	 */
	private static final int RESULT_CODE_FORWARD = 195543258;
	private static final int RESULT_CODE_ERROR = 195543263;
	private CallbackContext callbackContext;
	/**
	 * The same relative folder the viewer uses for downloaded images.
	 */
	private final String IMAGE_DIRECTORY = "netcall/cordovaFile/image";	
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		cordova.getThreadPool();
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		if("display".equals(action)){
			boolean flag = true;
			// Any argument count other than three ends in an error callback and a false return.
			if(args.length() == 3){
				String[] paths = jsonArrayToStringArray(args.getJSONArray(0));
				String[] thumbPaths = jsonArrayToStringArray(args.getJSONArray(1));
				String[] params = jsonArrayToStringArray(args.getJSONArray(2));
				//保存base64编码的图片作处理
				for(int i = 0;i < paths.length;i ++){
					String path = paths[i];
					if(path.startsWith("data")){
						// Only the part after the first comma, the base64 payload, is kept and
						// named: "data:image/png;base64,AAA" keeps "AAA".
						int index = path.indexOf(",");
						path = path.substring(index + 1);
						String directory = getParentPath(cordova.getActivity()) + "/" + IMAGE_DIRECTORY;
						File fileDirectory = new File(directory);
						if(!fileDirectory.exists()){
							fileDirectory.mkdirs();
						}
						String fileName = getFileName(path);
						File imageFile = new File(directory, fileName);
						// An existing file with the derived name is reused without decoding, so
						// equal payloads share one file.
						if(!imageFile.exists()){
							Bitmap bitmap = NGImageUtil.getImageFromBase64(path);
							try {
								//确保文件及目录创建不会出错
								imageFile.createNewFile();
								OutputStream output = new FileOutputStream(imageFile);
								try {
									bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
									output.flush();
								} finally {
									output.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
								imageFile.delete();
								callbackContext.error("图片保存失败");
								return false;
							}
						}
						// The viewer strips this seven-character prefix again before opening the
						// file.
						paths[i] = "file://" + imageFile.getAbsolutePath();
					}
				}
				//判断所有路径是否为空
				for(int i = 0;i < paths.length;i ++){
					// Runs after the conversion, so an empty string still fails here with an error
					// callback.
					if(paths[i].length() <= 0){
						callbackContext.error("未指定图片路径");
						return false;
					}
				}
				Intent intent = new Intent();
				intent.putExtra("paths", paths);
				intent.putExtra("thumbPaths", thumbPaths);
				intent.putExtra("params", params);
				intent.setClass(cordova.getActivity(), NGPictureDisplayActivity.class);
				cordova.startActivityForResult(this, intent, REQUEST_CODE);
			}else{
				flag = false;
				callbackContext.error("参数个数错误");
			}
			return flag;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		JSONObject json = new JSONObject();
		if(requestCode == REQUEST_CODE){
			// A cancelled viewer, for example closed with back, is reported the same way as a tap
			// close.
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED){
				try {
					json.put("type",0);
					json.put("originalPath","");
					json.put("thumbnailPath","");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.callbackContext.success(json);
			}else if(resultCode == RESULT_CODE_FORWARD){
				try {
					json.put("type", 1);
					json.put("originalPath", intent.getStringExtra("path"));
					json.put("thumbnailPath", intent.getStringExtra("thumbPath"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.callbackContext.success(json);
			}else if(resultCode == RESULT_CODE_ERROR){
				try {
					json.put("type", 2);
					json.put("originalPath", "");
					json.put("thumbnailPath", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.callbackContext.error(json);
			}else{
				try {
					json.put("type", 3);
					json.put("originalPath", "");
					json.put("thumbnailPath", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.callbackContext.error(json);
			}
		}
	}
	
	/**
	 * A string under 30 characters is kept whole, minus slashes, with no ".jpg" added. A longer
	 * one joins its first size characters, the characters from mid - size/2 up to mid + size/2,
	 * and its last size characters, then gets ".jpg" and loses its slashes; size is 5 below 100
	 * characters, else 10. At length 40, mid is 20, so characters 0-4, 18-21 and 35-39 give 14
	 * characters before ".jpg".
	 */
	private String getFileName(String path){	
		String name = null;
		int length = path.length();
		int size;
		if(length < 30){
			name = path.replace("/", "");
		}else{
			if(length >= 30 && length < 100){
				size = 5;
			}else{
				size = 10;
			}
			int mid = length / 2;
			name = path.substring(0, size) + path.substring(mid - size / 2,mid + size / 2) + path.substring(path.length() - size) + ".jpg";
			name = name.replace("/", "");
		}
		return name;
	}
	
	/** 获取SD卡的目录路径功能  **/
	private String getParentPath(Context context){
		// Same rule as the viewer's getParentPath, so both classes resolve the shared image folder
		// the same way.
		String sdState = android.os.Environment.getExternalStorageState();
		String dirPath;
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			dirPath = context.getFilesDir().getAbsolutePath();
		}
		return dirPath;	
	}
	
	/** 将JsonArray转化为String[] */
	private String[] jsonArrayToStringArray(JSONArray jsonArray){
		// An element that getString cannot read is logged and left null.
		String[] array = new String[jsonArray.length()];
		for(int i = 0;i < jsonArray.length();i ++){
			try {
				array[i] = jsonArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
}
