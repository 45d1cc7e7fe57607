// Stand-in for the WeChat SDK (an outside app's sharing service, not served here): only the members NGWeChat calls.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public int scene;
        public WXMediaMessage message;
    }
}
