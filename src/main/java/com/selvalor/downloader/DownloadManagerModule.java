/*
 * Bridges JavaScript and the download subsystem. Each @ReactMethod either forwards to the shared
 * DownloadManager instance or sends an intent to DownloadService. The module registers itself as a
 * manager listener, so progress, completion, error, pause and list changes come back to JavaScript
 * as device events. New downloads travel as intent extras to the service, which enqueues them with
 * the manager; pause, cancel and removal go straight to the manager. saveToGallery works on its
 * own, copying a finished file into the shared video collection through MediaStore.
 */
package com.selvalor.downloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import downloads.DownloadItem;

public class DownloadManagerModule extends ReactContextBaseJavaModule
        implements DownloadManager.DownloadListener {

    private static final String MODULE_NAME = "DownloadManager";
    private final ReactApplicationContext rctCtx;

    public DownloadManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.rctCtx = reactContext;
        // The manager is initialized both here and in DownloadService's onCreate. Registering as a
        // listener is what feeds the event methods below.
        DownloadManager.getInstance().init(reactContext);
        DownloadManager.getInstance().addListener(this);
    }

    @Override public String getName() { return MODULE_NAME; }

    /** React Native calls this when it tears the context down; the manager outlives it. */
    @Override public void invalidate() { DownloadManager.getInstance().removeListener(this); }

    /**
     * Starts the service with an intent that has no action, which onStartCommand returns from at
     * once. The call only makes sure the foreground service is running again, for example after it
     * stopped itself when nothing was downloading.
     */
    private void ensureServiceRunning() {
        Intent i = new Intent(rctCtx, DownloadService.class);
        rctCtx.startForegroundService(i);
    }

    private void startService(String url, String fileName, String title,
                              String thumbnail, String episodeLabel, String quality) {
        // A null thumbnail, episode label or quality is sent as an empty string, so the manager
        // receives "" rather than null for it.
        Intent i = new Intent(rctCtx, DownloadService.class)
                .setAction("com.selvalor.dl.service.START")
                .putExtra("url",          url)
                .putExtra("fileName",     fileName)
                .putExtra("title",        title)
                .putExtra("thumbnail",    thumbnail  != null ? thumbnail  : "")
                .putExtra("episodeLabel", episodeLabel != null ? episodeLabel : "")
                .putExtra("quality",      quality    != null ? quality    : "");
        rctCtx.startForegroundService(i);
    }

    @ReactMethod
    public void startDownload(String url, String fileName, String title,
                              String thumbnail, String episodeLabel, String quality,
                              Promise promise) {
        // The promise resolves with fileName as soon as the service intent is sent, not when the
        // download finishes; progress and the result arrive later as events. Only an exception
        // while sending the intent rejects it.
        try {
            startService(url, fileName, title, thumbnail, episodeLabel, quality);
            promise.resolve(fileName);
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void pauseDownload(String id) {
        // No service intent is sent. If nothing is left downloading, the service's onPaused
        // handler stops the service.
        DownloadManager.getInstance().pauseDownload(id);
    }

    @ReactMethod
    public void resumeDownload(String id) {
        DownloadManager.getInstance().resumeDownload(id);
        // Resuming needs the foreground service back, because the service stops itself whenever no
        // item is in the DOWNLOADING state.
        ensureServiceRunning();
    }

    @ReactMethod
    public void cancelDownload(String id) {
        // Cancel maps to the manager's removeDownload, the same call the receiver and the service
        // make for their CANCEL actions.
        DownloadManager.getInstance().removeDownload(id);
    }

    @ReactMethod
    public void removeDownload(String id) {
        DownloadManager.getInstance().deleteDownload(id);
    }

    @ReactMethod
    public void removeDownloadWithFile(String id) {
        DownloadManager.getInstance().removeAndDeleteFile(id);
    }

    @ReactMethod
    public void getDownloads(Promise promise) {
        try {
            promise.resolve(buildDownloadArray());
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void getDownloadSettings(Promise promise) {
        try {
            DownloadManager dm = DownloadManager.getInstance();
            WritableMap map = Arguments.createMap();
            map.putString("downloadDir", dm.getDownloadDir());
            map.putInt("maxConnections", dm.getMaxConnections());
            // Each storage root is a pair, label at index 0 and path at index 1, sent as
            // label/path objects under availableDirs.
            String[][] roots = DownloadManager.getStorageRoots(rctCtx);
            WritableArray arr = Arguments.createArray();
            for (String[] r : roots) {
                WritableMap item = Arguments.createMap();
                item.putString("label", r[0]);
                item.putString("path",  r[1]);
                arr.pushMap(item);
            }
            map.putArray("availableDirs", arr);
            promise.resolve(map);
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    @ReactMethod
    public void setDownloadDir(String path, Promise promise) {
        DownloadManager.getInstance().setDownloadDir(path);
        promise.resolve(null);
    }

    @ReactMethod
    public void setMaxConnections(int n, Promise promise) {
        DownloadManager.getInstance().setMaxConnections(n);
        promise.resolve(null);
    }

    @ReactMethod
    public void saveToGallery(String filePath, String fileName, Promise promise) {
        try {
            File src = new File(filePath);
            if (!src.exists()) { promise.reject("ERR_NOT_FOUND", "فایل یافت نشد"); return; }
            // The MIME type comes from the lower-cased extension, with video/mp4 for any other
            // ending. "Clip.MKV" gives video/x-matroska, while "clip.mov" stays video/mp4. A null
            // fileName throws here and rejects the promise through the outer catch.
            String mime = "video/mp4";
            String lower = fileName.toLowerCase();
            if      (lower.endsWith(".mkv"))  mime = "video/x-matroska";
            else if (lower.endsWith(".webm")) mime = "video/webm";
            else if (lower.endsWith(".avi"))  mime = "video/avi";
            else if (lower.endsWith(".3gp"))  mime = "video/3gpp";
            ContentResolver resolver = rctCtx.getContentResolver();
            ContentValues   values   = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE,    mime);
            File legacyDest = null;
            // Android 10+: insert as pending under Movies/, clear the flag once the copy is done
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_MOVIES + "/Selvalor");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                // Before Android 10, the folder is created directly in the public Movies directory
                // and the DATA column names the real target path, so the stream opened below
                // writes to that file.
                File videosDir = new File(
                        android.os.Environment.getExternalStoragePublicDirectory(
                                android.os.Environment.DIRECTORY_MOVIES),
                        "Selvalor");
                if (!videosDir.exists()) videosDir.mkdirs();
                legacyDest = new File(videosDir, fileName);
                values.put(MediaStore.MediaColumns.DATA, legacyDest.getAbsolutePath());
            }
            // A null URI means the insert failed, and the promise is rejected before any bytes are
            // copied.
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) { promise.reject("ERR", "ذخیره در گالری ناموفق بود"); return; }
            try (InputStream  in  = new FileInputStream(src);
                 OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("output stream null");
                // Copies in 8 KB chunks until read reports end of stream. Try-with-resources
                // closes both streams before the catch's cleanup runs.
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (IOException e) {
                // A copy that fails partway leaves no pending or partial entry in the gallery.
                resolver.delete(uri, null, null);
                // Rethrowing sends the failure to the outer catch, which rejects the promise with
                // the exception's message.
                throw e;
            }
            // The pending flag is cleared (Android 10+) or the file scanned (older versions) only
            // after a full copy, so the gallery picks up the video once it is complete.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                if (legacyDest != null)
                    MediaScannerConnection.scanFile(rctCtx, new String[]{legacyDest.getAbsolutePath()}, null, null);
            }
            promise.resolve(true);
        } catch (Exception e) { promise.reject("ERR", e.getMessage()); }
    }

    /**
     * These no-op methods let JavaScript event-emitter wrappers subscribe and unsubscribe without
     * error. Events are sent whether or not anything is subscribed.
     */
    @ReactMethod public void addListener(String eventName) {}
    @ReactMethod public void removeListeners(Integer count) {}

    @Override public void onProgress(String id, long downloaded, long total, long speed) {
        WritableMap m = Arguments.createMap();
        m.putString("id", id); m.putDouble("downloaded", downloaded);
        m.putDouble("total", total); m.putDouble("speed", speed);
        // Byte counts go over as doubles because the bridge map has no long type. progress is an
        // integer percentage: 512 of 2048 bytes gives 25, and a total of 0 or less gives 0.
        m.putInt("progress", total > 0 ? (int)(downloaded * 100 / total) : 0);
        emit("DownloadProgress", m);
    }
    @Override public void onComplete(String id, String filePath) {
        WritableMap m = Arguments.createMap(); m.putString("id", id); m.putString("filePath", filePath);
        emit("DownloadComplete", m);
    }
    @Override public void onError(String id, String error) {
        WritableMap m = Arguments.createMap(); m.putString("id", id); m.putString("error", error);
        emit("DownloadError", m);
    }
    @Override public void onPaused(String id) {
        WritableMap m = Arguments.createMap(); m.putString("id", id);
        emit("DownloadPaused", m);
    }
    /**
     * The payload is the whole list, in the same shape getDownloads resolves with.
     */
    @Override public void onListChanged() { emit("DownloadListChanged", buildDownloadArray()); }

    /**
     * Converts every manager item into a map. Null thumbnail, episodeLabel and quality become
     * empty strings, and the numeric fields except progress, including createdAt, are sent as
     * doubles.
     */
    private WritableArray buildDownloadArray() {
        WritableArray arr = Arguments.createArray();
        for (DownloadItem item : DownloadManager.getInstance().getDownloadList()) {
            WritableMap m = Arguments.createMap();
            m.putString("id",              item.id);
            m.putString("url",             item.url);
            m.putString("fileName",        item.fileName);
            m.putString("filePath",        item.filePath);
            m.putString("title",           item.title);
            m.putString("thumbnail",       item.thumbnail     != null ? item.thumbnail     : "");
            m.putString("episodeLabel",    item.episodeLabel  != null ? item.episodeLabel  : "");
            m.putString("quality",         item.quality       != null ? item.quality       : "");
            m.putDouble("totalBytes",      item.totalBytes);
            m.putDouble("downloadedBytes", item.downloadedBytes);
            m.putDouble("speed",           item.speed);
            m.putInt   ("progress",        item.progress());
            m.putString("status",          item.status);
            m.putDouble("createdAt",       item.createdAt);
            arr.pushMap(m);
        }
        return arr;
    }
    /**
     * Events raised while no React instance is active are dropped, not queued, so a freshly
     * started JavaScript side learns the current list only by calling getDownloads.
     */
    private void emit(String eventName, Object params) {
        if (rctCtx.hasActiveReactInstance())
            rctCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
    }
}
