/*
 * Callback for reporting recording and playback status codes, each tagged with a key.
 */
package com.talvoria.cordova.speech;

public interface AudioStatus {

    void recordStatus(int status, String key);

    void playStatus(int status, String key);

}
