package com.talvoria.cordova.invoice;

/**
 * The camera facing to use on device equipped with both back and front cameras.
 */
public enum CameraFacing {
    /**
     * BACK is listed first, so its ordinal is 0.
     */
    BACK, FRONT
}
