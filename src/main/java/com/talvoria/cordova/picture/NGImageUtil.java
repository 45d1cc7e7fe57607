package com.talvoria.cordova.picture;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Decodes the viewer's pictures from Base64 data, a Uri or a URL. */
public class NGImageUtil {

	/** Base64 picture data (without the "data:...," prefix) as a Bitmap. */
	public static Bitmap getImageFromBase64(String base64) {
		// Invalid Base64 throws IllegalArgumentException; bytes that are no picture give null.
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The picture at uri, decoded no larger than needed to fill width x height; null when it cannot be read. */
	public static Bitmap getImageFromUri(Uri uri, ContentResolver resolver, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size and decodes no pixels.
			options.inJustDecodeBounds = true;
			InputStream input = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			// halve while the picture stays at least as large as the screen
			options.inSampleSize = 1;
			// E.g. 4000x3000 for 1000x700: 2 gives 2000x1500, 4 gives 1000x750, 8 would give 500 <
			// 1000, so it stays 4.
			while (options.outWidth / (options.inSampleSize * 2) >= width
					&& options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			// The first stream has been read and closed, so the uri is opened again for the real
			// decode.
			input = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return bitmap;
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The picture downloaded from url; null on failure. */
	public static Bitmap getImageFromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// 10 s each for connecting and for reading; a timeout ends in the IOException branch.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream input = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				return bitmap;
			} finally {
				// Runs on every path, the early non-200 return included.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
