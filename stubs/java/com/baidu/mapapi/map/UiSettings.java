// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.map;

public class UiSettings {
    boolean overlookingGesturesEnabled = true;

    /**
     * Only kept; this map has no gestures to turn off.
     */
    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlookingGesturesEnabled = enabled;
    }
}
