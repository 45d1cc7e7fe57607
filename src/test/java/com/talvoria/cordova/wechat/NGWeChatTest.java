/*
 * Checks the NGWeChat plugin's hand-off to WeChat. With no com.tencent.mm package it shows a toast
 * and starts nothing; once the shadow package manager holds that package, sendWebpage and
 * sendImage start an intent for it carrying the scene, the page or image path and a thumbnail.
 * Pictures come from picture(), blank PNGs in the app's files folder sized to test the thumbnail
 * scaling, and a missing file answers an error.
 */
package com.talvoria.cordova.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NGWeChatTest {
    @Test
    public void sharesAreHandedToWeChatWhenInstalled() throws Exception {
        JsBridge js = JsBridge.launch();
        js.call("NGWeChat", "sendWebpage", "[1,\"https://talvoria.example/\",\"T\",\"D\",\"\"]");
        // Without WeChat the user sees a toast and no intent is started.
        assertEquals("您的设备上未安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(js.activity).getNextStartedActivity());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(js.activity.getPackageManager()).installPackage(weChat);
        // The answer names this call's own callback, the second on this bridge.
        assertTrue(js.call("NGWeChat", "sendWebpage", "[1,\"https://talvoria.example/news\",\"Title\",\"About\",\"\"]").contains(" S01 NGWeChat2 "));
        Intent share = shadowOf(js.activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", share.getPackage());
        // The first argument is passed on as the scene extra.
        assertEquals(1, share.getIntExtra("scene", -1));
        assertEquals("https://talvoria.example/news", share.getStringExtra("webpageUrl"));
        assertEquals("Title", share.getStringExtra("title"));
        // With an empty image path the thumbnail still holds bytes.
        assertTrue(share.getByteArrayExtra("thumbData").length > 0);
        js.call("NGWeChat", "sendWebpage", "[0,\"https://talvoria.example/again\",\"Again\",\"\",\"\"]");
        assertTrue(shadowOf(js.activity).getNextStartedActivity().getByteArrayExtra("thumbData").length > 0);
        // the icon is still whole for the QR code's logo
        assertTrue(js.call("NGQRCode", "encode", "[\"x\",\"\"]").contains("sfile:"));

        File picture = picture(js, "share.png", 1200, 900);
        js.call("NGWeChat", "sendWebpage", "[0,\"https://talvoria.example/photo\",\"Photo\",\"\",\"" + picture + "\"]");
        byte[] thumb = shadowOf(js.activity).getNextStartedActivity().getByteArrayExtra("thumbData");
        // A 1200x900 picture gives a thumbnail 150 pixels wide.
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        // Scene 7 reaches the intent as 0; the callback is NGWeChat6 because the QR encode took
        // the fourth number.
        assertTrue(js.call("NGWeChat", "sendImage", "[7,\"" + picture + "\"]").contains(" S01 NGWeChat6 "));
        share = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(0, share.getIntExtra("scene", -1));
        assertEquals(picture.getPath(), share.getStringExtra("imagePath"));
        assertTrue(share.getByteArrayExtra("thumbData").length > 0);
        js.call("NGWeChat", "sendImage", "[0,\"" + picture(js, "thumb.png", 150, 150) + "\"]"); // already thumbnail-sized
        assertTrue(shadowOf(js.activity).getNextStartedActivity().getByteArrayExtra("thumbData").length > 0);

        // A file that does not exist answers an error message and starts nothing.
        assertTrue(js.call("NGWeChat", "sendImage", "[0,\"" + new File(js.activity.getFilesDir(), "none.png") + "\"]").contains("无法读取图片"));
        assertNull(shadowOf(js.activity).getNextStartedActivity());
    }

    private static File picture(JsBridge js, String name, int width, int height) throws Exception {
        File picture = new File(js.activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank transparent ARGB_8888 bitmap; PNG ignores the quality of 100.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }
}
