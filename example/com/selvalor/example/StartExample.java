/*
 * Runs the download-then-play flow end to end under Robolectric, acting as the JavaScript side.
 * The ReactApplicationContext callback prints each event and stores the DownloadComplete file path
 * or the DownloadError message in two volatile fields. The test thread polls those fields through
 * TestSupport.await while background threads fill them. startDownload only asks Android to start
 * DownloadService, so the test builds and starts that service itself before waiting. The finished
 * file's path then goes, as a file URL in JSON, through the player-launch module, and the player
 * is polled until it is ready or has failed.
 */
package com.selvalor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selvalor.OpenVideoPlayerActivityModal;
import com.selvalor.R;
import com.selvalor.TestSupport;
import com.selvalor.VideoPlayer;
import com.selvalor.downloader.DownloadManagerModule;
import com.selvalor.downloader.DownloadService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import player.VideoReactPackage;

/**
 * Plays React Native's part, under Robolectric: loads VideoReactPackage, downloads -Dvideo.url as
 * JavaScript would, prints every event, then opens the file in the player through the
 * player-launch module (with -Dsubtitle.url when given) and prints what the player loaded.
 * Not one of the tests: run it by name, as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Written by the event callback on a download thread and read by the polling loop on the test
     * thread, hence volatile; it stays null until DownloadComplete arrives.
     */
    private volatile String downloaded;
    private volatile String failed;

    @Test
    public void downloadThenPlay() throws Exception {
        String url = System.getProperty("video.url");
        // Optional: when the property is absent, the JSON built below has no subtitle key.
        String subtitle = System.getProperty("subtitle.url");
        Application app = RuntimeEnvironment.getApplication();

        ReactApplicationContext context = new ReactApplicationContext(app, (name, data) -> {
            System.out.println("event " + name + " " + data);
            if (name.equals("DownloadComplete")) downloaded = (String) ((Map<?, ?>) data).get("filePath");
            if (name.equals("DownloadError")) failed = (String) ((Map<?, ?>) data).get("error");
        });
        // The list order is relied on: index 0 is the player-launch module and index 1 the
        // download module, the same order DownloadsTest uses.
        List<?> modules = new VideoReactPackage().createNativeModules(context);
        OpenVideoPlayerActivityModal playerModule = (OpenVideoPlayerActivityModal) modules.get(0);
        DownloadManagerModule downloads = (DownloadManagerModule) modules.get(1);

        // The file name is the URL's last path segment, so a URL ending in /v/clip.mp4 gives
        // clip.mp4; the three nulls leave thumbnail, episode label and quality unset.
        downloads.startDownload(url, Uri.parse(url).getLastPathSegment(), "Example", null, null, null, new Promise() {
            @Override public void resolve(Object value) { System.out.println("startDownload resolved " + value); }

            @Override public void reject(String code, String message) { System.out.println("startDownload rejected " + code + " " + message); }
        });
        // Robolectric starts no service by itself: start the one the module asked Android for.
        Intent start = shadowOf(app).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // The wait ends on either outcome within ten minutes, and only the failure case becomes an
        // assertion.
        TestSupport.await(() -> downloaded != null || failed != null, 600_000);
        if (failed != null) throw new AssertionError("download failed: " + failed);

        JSONObject data = new JSONObject().put("videoUrl", "file://" + downloaded);
        if (subtitle != null) data.put("subtitle", subtitle);
        playerModule.open(data.toString());
        // open only records an activity start; building the activity from that recorded intent is
        // what runs VideoPlayer.onCreate with the data extra.
        VideoPlayer activity = Robolectric.buildActivity(VideoPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        TestSupport.await(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlayerError() != null, 60_000);
        System.out.println("player loaded " + player.getCurrentMediaItem().localConfiguration.uri
                + " state " + player.getPlaybackState() + " duration " + player.getDuration() + " ms"
                + (player.getPlayerError() != null ? " error " + player.getPlayerError().getMessage() : ""));
    }
}
