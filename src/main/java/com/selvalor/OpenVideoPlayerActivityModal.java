/*
 * Exposes one React method that starts VideoPlayer and passes it the JSON string from JavaScript,
 * unchanged, as the data extra; the JSON is parsed only in VideoPlayer.
 */
package com.selvalor;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * The player-launch module: JS hands the video data as a JSON string, such as
 * {"videoUrl": "...", "subtitle": "..."}, and VideoPlayer opens with it.
 */
public class OpenVideoPlayerActivityModal extends ReactContextBaseJavaModule {

    private final ReactApplicationContext rctCtx;

    public OpenVideoPlayerActivityModal(ReactApplicationContext reactContext) {
        super(reactContext);
        this.rctCtx = reactContext;
    }

    /**
     * The name JavaScript uses to look this module up.
     */
    @Override public String getName() { return "OpenVideoPlayerActivityModal"; }

    @ReactMethod
    public void open(String data) {
        Intent open = new Intent(rctCtx, VideoPlayer.class);
        // Started from the application context rather than an activity, as DownloadReceiver's OPEN.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The key must match the getStringExtra("data") call in VideoPlayer.onCreate.
        open.putExtra("data", data);
        rctCtx.startActivity(open);
    }
}
