/*
 * Shares a local image or a web page link to WeChat through the Tencent SDK. initialize creates an
 * IWXAPI handle with the app id chosen from the running package name and registers it, and every
 * later execute call uses that handle. execute first checks that WeChat is installed, then reads
 * scene and content from args, prepares a 150 by 150 thumbnail and builds a SendMessageToWX.Req
 * that sendImage or sendWebpage passes to the SDK. Each thumbnail bitmap is recycled as soon as
 * its PNG bytes are taken.
 */
package com.talvoria.cordova.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.talvoria.cordova.qrcode.NGFakeR;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class NGWeChat extends CordovaPlugin {
    
    /**
     * 微信的Id
     */
    private static final String APP_ID_GE = "YOUR_WECHAT_APP_ID_GE";
    /**
     * Each id is returned by getAppID for one exact package name and is used nowhere else.
     */
    private static final String APP_ID_I6 = "YOUR_WECHAT_APP_ID_I6";
    private static final String APP_ID_I6P = "YOUR_WECHAT_APP_ID_I6P";

    private static final String APP_ID_A3 = "YOUR_WECHAT_APP_ID_A3";

    private static final String APP_ID_MI1 = "YOUR_WECHAT_APP_ID_MI1";
    private static final String APP_ID_MI2 = "YOUR_WECHAT_APP_ID_MI2";
    private static final String APP_ID_MI3 = "YOUR_WECHAT_APP_ID_MI3";
    
    /**
     * 会话
     */
    private static final int SESSION = 0;
    
    /**
     * 朋友圈
     */
    private static final int TIME_LINE = 1;
    
    /**
     * 微信分享的缩略图大小(以像素为单位)
     */
    private static final int THUMB_SIZE = 150;

    /**
     * 微信的API
     */
    private IWXAPI api;
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.getThreadPool();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this.cordova.getActivity(), getAppID(), true);
        // 将该app注册到微信中
        api.registerApp(getAppID());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // 判断是否安装了微信
        if (!api.isWXAppInstalled()) {
            // Checked before the action name, so while WeChat is missing any action, known or not,
            // gets a toast and a false return and callbackContext is never answered.
            Toast.makeText(cordova.getActivity(),
                    "您的设备上未安装微信",
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if ("sendImage".equals(action)) {
            // args[0] is the scene, 0 for a chat and 1 for the timeline; getScene sends any other
            // number as a chat.
            int scene = args.getInt(0);
            String imagePath = args.getString(1);
            sendImage(scene, imagePath);
            // Success is reported as soon as sendReq returns; no share result from WeChat is
            // awaited here.
            callbackContext.success();
            return true;
        } else if ("sendWebpage".equals(action)) {
            int scene = args.getInt(0);
            String url = args.getString(1);
            String title = args.getString(2);
            String description = args.getString(3);
            // Arguments in order: scene, page URL, title, description, thumbnail path; getString
            // throws JSONException when an index is missing.
            String imagePath = args.getString(4);
            Bitmap thumbImage;
            if (imagePath != null && !"".equals(imagePath)) {
                // Scaling to 150 by 150 ignores aspect ratio, so a 300 by 150 image is squeezed to
                // half its width.
                thumbImage = Bitmap.createScaledBitmap(decodeImage(imagePath), THUMB_SIZE, THUMB_SIZE, true);
            } else {
                // An empty or absent path falls back to the app's drawable named icon, found
                // through NGFakeR by type and name.
                NGFakeR fakeR = new NGFakeR(cordova.getActivity());
                Drawable drawable = cordova.getActivity().getResources().getDrawable(fakeR.getId("drawable", "icon"));
                // A copy is sent on because bitmapToByteArray recycles whatever it receives, and
                // recycling the drawable's own bitmap would break that resource for the rest of
                // the app.
                thumbImage = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            }
            sendWebpage(scene, url, title, description, thumbImage);
            callbackContext.success();
            return true;
        }
        return false;
    }
    
    /**
     * 发送图片到微信客户端
     * 
     * @param scene 发送到好友或朋友圈(详见<code>SESSION</code>和<code>TIME_LINE</code>)
     * @param imagePath 要分享的本地图片路径
     */
    private void sendImage(int scene, String imagePath) {
        // 初始化一个WXImageObject对象
        WXImageObject imageObject = new WXImageObject();
        // 设置图片本地路径
        imageObject.imagePath = imagePath;
        // Decoded only to build the thumbnail; the full image reaches WeChat through imagePath.
        Bitmap bmp = decodeImage(imagePath);
        // 设置缩略图（原图恰为缩略图大小时，两者是同一个Bitmap）
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        // Recycling is skipped when both names hold the same object, since thumbBmp still has to
        // be compressed below.
        if (thumbBmp != bmp) {
            bmp.recycle();
        }
        // 将WXImageObject对象作为参数初始化一个WXMediaMessage对象
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;
        // bitmapToByteArray recycles thumbBmp, so it must not be used after this line.
        mediaMessage.thumbData = bitmapToByteArray(thumbBmp);
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with its type and the current millisecond, so requests sent at
        // different times get different values.
        req.transaction = "image" + System.currentTimeMillis();
        req.scene = getScene(scene);
        req.message = mediaMessage;
        // 调用api接口发送数据到微信
        api.sendReq(req);
    }
    
    /**
     * 发送Web页面到微信客户端
     * 
     * @param scene 发送到好友或朋友圈(详见<code>SESSION</code>和<code>TIME_LINE</code>)
     * @param url 分享页面的链接
     * @param title 分享页面的标题
     * @param description 分享页面的简介
     * @param thumbImage 分享页面的略缩图
     */
    private void sendWebpage(int scene, String url, String title, String description, Bitmap thumbImage) {
        // 初始化WXWebpageObject，填写url
        WXWebpageObject wpo = new WXWebpageObject();
        wpo.webpageUrl = url;
        // 用WXWebpageObject对象初始化WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = description;
        msg.thumbData = bitmapToByteArray(thumbImage);
        msg.mediaObject = wpo;
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.scene = getScene(scene);
        req.message = msg;
        // 调用api接口发送数据到微信
        api.sendReq(req);
    }
    
    /**
     * 读取本地图片，读不出时抛出异常，由Cordova回调错误
     *
     * @param imagePath 本地图片路径
     * @return Bitmap
     */
    private Bitmap decodeImage(String imagePath) {
        // decodeFile returns null instead of throwing for a missing or undecodable file, so this
        // check turns that case into an exception.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        if (bmp == null) {
            throw new IllegalArgumentException("无法读取图片: " + imagePath);
        }
        return bmp;
    }

    /**
     * 将bitmap转为byte数组
     * 
     * @param bmp Bitmap
     * @return byte[]
     */
    private byte[] bitmapToByteArray(Bitmap bmp) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored and the byte size depends on the
        // image content.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Recycles the caller's bitmap; both callers pass one they do not use again.
        bmp.recycle();
        byte[] result = baos.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the catch only satisfies the checked
            // IOException.
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取发送到微信客户端的SendMessageToWX.Req.WXSceneXXX
     * 
     * @param scene 发送到好友或朋友圈(详见<code>SESSION</code>和<code>TIME_LINE</code>)
     * @return SendMessageToWX.Req.WXSceneXXX
     */
    private int getScene(int scene) {
        // Defaults to a chat, so getScene(1) gives the timeline while getScene(0) or getScene(7)
        // give a chat.
        int ret = SendMessageToWX.Req.WXSceneSession;
        switch (scene) {
            case SESSION:
                ret = SendMessageToWX.Req.WXSceneSession;
                break;
            case TIME_LINE:
                ret = SendMessageToWX.Req.WXSceneTimeline;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Maps the running package name to one of the ids above; an unmatched package gets an empty
     * string, which initialize passes to both createWXAPI and registerApp.
     */
    private String getAppID() {
        String pkgName = this.cordova.getActivity().getPackageName();
        if ("com.talvoria.i6".equals(pkgName)) {
            return APP_ID_I6P;
        } else if ("com.ng.i6".equals(pkgName)) {
            return APP_ID_I6;
        } else if ("com.talvoria.a3".equals(pkgName)) {
            return APP_ID_A3;
        } else if ("com.talvoria.ge".equals(pkgName)) {
            return APP_ID_GE;
        } else if ("com.talvoria.i6pmi1".equals(pkgName)) {
            return APP_ID_MI1;
        } else if ("com.talvoria.i6pmi2".equals(pkgName)) {
            return APP_ID_MI2;
        } else if ("com.talvoria.i6pmi3".equals(pkgName)) {
            return APP_ID_MI3;
        } else {
            return "";
        }
    }
}
