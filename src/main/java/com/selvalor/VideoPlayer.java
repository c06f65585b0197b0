/*
 * Inflates the player layout, parses the data extra and hands the view and the JSON to
 * PlayerManager. The activity then pauses and saves playback on pause and releases the manager on
 * destroy.
 */
package com.selvalor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.media3.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

import player.PlayerManager;

/**
 * Full-screen player. The "data" extra is the JSON that OpenVideoPlayerActivityModal and
 * DownloadReceiver's OPEN hand in, such as {"videoUrl": "...", "subtitle": "..."}.
 */
public class VideoPlayer extends Activity {

    private PlayerManager playerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        PlayerView playerView = findViewById(R.id.player_view);
        try {
            // Unparseable JSON logs the error and finishes the activity, and playerManager stays
            // null; this is why onPause and onDestroy check it before use.
            JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
            playerManager = new PlayerManager(this, playerView, data);
        } catch (JSONException e) {
            Log.e("VideoPlayer", "Invalid video data", e);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerManager != null) playerManager.pauseAndSave();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerManager != null) playerManager.release();
    }
}
