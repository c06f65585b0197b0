/*
 * Foreground service that keeps downloads running. It accepts START, PAUSE, RESUME and CANCEL
 * intents and passes them to the shared DownloadManager. It also listens to that manager and keeps
 * one ongoing notification listing the items in the DOWNLOADING state. Every manager event
 * schedules a notification refresh on the main thread, and every event except progress also checks
 * whether anything is still downloading and stops the service if not.
 */
package com.selvalor.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import downloads.DownloadItem;
import downloads.DownloadNotifier;

public class DownloadService extends Service implements DownloadManager.DownloadListener {

    private DownloadNotifier notifier;
    private final Handler    handler    = new Handler(Looper.getMainLooper());
    private final Runnable   refreshTask = this::refreshNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new DownloadNotifier(this);

        // startForeground is called at once with an empty list because a service started with
        // startForegroundService must enter the foreground promptly. 9001 is the notification id
        // reused by every refresh, so each call replaces that one notification.
        startForeground(
                9001,
                notifier.buildNotification(new java.util.ArrayList<>()));

        // Initializing here lets the service set up the manager itself and receive its events,
        // independent of the bridge module.
        DownloadManager.getInstance().init(this);
        DownloadManager.getInstance().addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; the service just keeps
        // running.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        String id     = intent.getStringExtra("id");
        // The bridge's ensureServiceRunning sends no action, so its only effect is to create the
        // service.
        if (action == null) return START_STICKY;

        switch (action) {
            case "com.selvalor.dl.service.START":
                DownloadManager.getInstance().enqueue(
                        intent.getStringExtra("url"),
                        intent.getStringExtra("fileName"),
                        intent.getStringExtra("title"),
                        intent.getStringExtra("thumbnail"),
                        intent.getStringExtra("episodeLabel"),
                        intent.getStringExtra("quality"));
                break;

            case "com.selvalor.dl.service.PAUSE":
                if (id != null) DownloadManager.getInstance().pauseDownload(id);
                break;

            case "com.selvalor.dl.service.RESUME":
                if (id != null) DownloadManager.getInstance().resumeDownload(id);
                break;

            case "com.selvalor.dl.service.CANCEL":
                if (id != null) DownloadManager.getInstance().removeDownload(id);
                break;
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onProgress(String id, long downloaded, long total, long speed) {
        scheduleRefresh();
    }

    @Override
    public void onComplete(String id, String filePath) {
        DownloadItem item = DownloadManager.getInstance().getItem(id);
        if (item != null) notifier.onDownloadComplete(item);
        scheduleRefresh();
        stopServiceIfIdle();
    }

    @Override
    public void onError(String id, String error) {
        DownloadItem item = DownloadManager.getInstance().getItem(id);
        if (item != null) notifier.onDownloadError(item);
        scheduleRefresh();
        stopServiceIfIdle();
    }

    @Override public void onPaused(String id) {
        scheduleRefresh();
        stopServiceIfIdle();
    }

    @Override public void onListChanged() {
        scheduleRefresh();
        stopServiceIfIdle();
    }

    // Coalesces frequent updates into a single pending notification refresh
    private void scheduleRefresh() {
        // Removing before posting keeps at most one refresh queued, so a burst of progress events
        // produces a single rebuild.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    private void refreshNotification() {
        java.util.List<DownloadItem> active = new java.util.ArrayList<>();
        for (DownloadItem item : DownloadManager.getInstance().getDownloadList()) {
            if (item.status.equals("DOWNLOADING")) active.add(item);
        }
        startForeground(9001,
                notifier.buildNotification(active));
    }

    private void stopServiceIfIdle() {
        boolean anyActive = false;
        for (DownloadItem item : DownloadManager.getInstance().getDownloadList()) {
            if (item.status.equals("DOWNLOADING")) {
                anyActive = true; break;
            }
        }
        // stopForeground(false) takes the service out of the foreground but leaves the last
        // notification showing.
        if (!anyActive) { stopForeground(false); stopSelf(); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadManager.getInstance().removeListener(this);
        // Dropping the queued refresh keeps refreshNotification from calling startForeground after
        // the service is destroyed.
        handler.removeCallbacks(refreshTask);
    }
}
