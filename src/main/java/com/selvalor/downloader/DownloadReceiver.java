/*
 * Handles broadcast download actions. Pause, resume and cancel go straight to the shared
 * DownloadManager when an id extra is present, and open plays the file named by the filePath extra
 * in VideoPlayer. Other actions, or intents lacking the needed extra, do nothing.
 */
package com.selvalor.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvalor.VideoPlayer;

import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String id     = intent.getStringExtra("id");

        if ("com.selvalor.dl.PAUSE".equals(action) && id != null) {
            DownloadManager.getInstance().pauseDownload(id);

        } else if ("com.selvalor.dl.RESUME".equals(action) && id != null) {
            DownloadManager.getInstance().resumeDownload(id);

        } else if ("com.selvalor.dl.CANCEL".equals(action) && id != null) {
            DownloadManager.getInstance().removeDownload(id);

        } else if ("com.selvalor.dl.OPEN".equals(action)) {
            String filePath = intent.getStringExtra("filePath");
            if (filePath != null) {
                Intent open = new Intent(context, VideoPlayer.class);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                JSONObject data = new JSONObject();
                try { data.put("videoUrl", "file://" + filePath); } catch (Exception ignored) {}
                open.putExtra("data", data.toString());
                context.startActivity(open);
            }
        }
    }
}
