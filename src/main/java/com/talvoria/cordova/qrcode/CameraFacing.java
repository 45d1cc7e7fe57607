/*
 * Lists the two camera directions, back and front.
 */
package com.talvoria.cordova.qrcode;

public enum CameraFacing {

    /**
     * 后置摄像头
     */
    BACK,
    /**
     * 前置摄像头
     */
    FRONT
}
