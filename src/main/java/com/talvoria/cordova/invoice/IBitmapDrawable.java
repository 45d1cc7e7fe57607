/*
 * Lets a caller get a Bitmap from any implementing object.
 */
package com.talvoria.cordova.invoice;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
     Bitmap getBitmap();
}
