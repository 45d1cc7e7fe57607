// Stand-in for the WeChat SDK (an outside app's sharing service, not served here): only the members NGWeChat calls.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /** A WXImageObject or a WXWebpageObject. */
    public Object mediaObject;
    public byte[] thumbData;
    public String title;
    public String description;
}
