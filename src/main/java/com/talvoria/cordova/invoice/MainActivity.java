/*
 * Runs one invoice capture in steps. On create it registers the close receiver and starts the
 * invoice camera. When the camera returns a photo path, it shows a progress dialog and uploads the
 * file on a background thread. The answer comes back to the main thread through a Handler, which
 * opens CheckActivity with the caller's extras, the path and the answer. A cancelled camera
 * finishes the activity at once; a CLOSE_ACTION broadcast finishes it later.
 */
package com.talvoria.cordova.invoice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Invoice entry: takes the invoice's photo with the invoice camera, has the back end recognise it and
 * opens CheckActivity with the result. It closes when CheckActivity broadcasts CloseReceiver.
 */
public class MainActivity extends Activity {
	public static final String CLOSE_ACTION = "com.talvoria.invoice.CloseReceiver";
	private static final int PHOTO_REQUEST = 1;

	private ProgressDialog progressDialog;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it can finish this activity at any
	 * point while CheckActivity is in front.
	 */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 33 a receiver registered at runtime must say whether other apps may reach it;
		// RECEIVER_NOT_EXPORTED accepts only this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(closeReceiver, new IntentFilter(CLOSE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, new IntentFilter(CLOSE_ACTION));
		}
		Intent camera = new Intent(this, com.talvoria.cordova.invoicecamera.MainActivity.class);
		startActivityForResult(camera, PHOTO_REQUEST);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PHOTO_REQUEST) {
			return;
		}
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		// The invoice camera hands back the photo's file path in the "path" extra.
		final String path = data.getStringExtra("path");
		progressDialog = ProgressDialog.show(this, null, "正在识别", true, false);
		// Made on the main thread, so the dialog dismissal and startActivity in handleMessage run
		// there. A failed recognition arrives as a null obj: the user sees a toast, and
		// CheckActivity still opens with a null "result".
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				String result = (String) msg.obj;
				if (result == null) {
					Toast.makeText(MainActivity.this, "识别失败", Toast.LENGTH_SHORT).show();
				}
				Intent check = new Intent(MainActivity.this, CheckActivity.class);
				// Passes the caller's extras, including productURL, on to CheckActivity.
				check.putExtras(getIntent());
				check.putExtra("path", path);
				check.putExtra("result", result);
				startActivity(check);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(0, recognise(path)));
			}
		}).start();
	}

	/** The back end's recognition of the photo at path (JSON), or null when it cannot be had. */
	private String recognise(String path) {
		try {
			// The endpoint is the productURL extra with the fixed recognise path appended.
			URL url = new URL(getIntent().getStringExtra("productURL") + "/rest/api/gfi/invoice/Get?action=recognise");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "image/jpeg");
			OutputStream out = con.getOutputStream();
			InputStream photo = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			// Streams the JPEG in 8 KB chunks as the POST body, then closes the body before
			// reading the reply.
			for (int n; (n = photo.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			photo.close();
			out.close();
			InputStream in = con.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			for (int n; (n = in.read(buffer)) != -1; ) {
				answer.write(buffer, 0, n);
			}
			in.close();
			// The reply is decoded as GB2312. Any exception, including an HTTP error status that
			// makes getInputStream throw, ends in the catch and returns null.
			return answer.toString("gb2312");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
