// Stand-in for the WeChat SDK (an outside app's sharing service, not served here): only the members NGWeChat calls.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
