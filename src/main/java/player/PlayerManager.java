/*
 * Wraps an ExoPlayer bound to a PlayerView. The constructor builds the player, loads one video
 * described by a JSON object, resumes from a stored position and starts playback. Touches on the
 * view become gestures: a short tap toggles the controls, a second touch-down within 300 ms either
 * toggles play/pause or jumps 10 s, and a 500 ms hold seeks 1 s every 100 ms until release. All
 * delayed work runs on one main-looper Handler, and the down, move and up handlers share gesture
 * flags (seeking, longPressing, tapPending, moved) that each gesture must clear. Positions are
 * kept in SharedPreferences under a key built from the URL without its query; release() and
 * pauseAndSave() save before stopping or pausing.
 */
package player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.util.EventLogger;

public class PlayerManager {

    /**
     * Every delayed task posted here (auto-hide, long press, seek loop) runs on the UI thread, so
     * it can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExoPlayer player;
    private final PlayerView playerView;
    private final SharedPreferences prefs;
    /**
     * Set by buildMediaItem. It stays null if loadVideo returns early, and savePosition then does
     * nothing.
     */
    private String videoUrl;

    /**
     * Holds the last posted auto-hide, so it can be removed before a new one is armed.
     */
    private Runnable hideControlsTask;
    private Runnable hideOverlayTask;
    /**
     * Time of the last touch-down that began a possible double tap. onDoubleTap resets it to 0, so
     * a third quick tap starts a new pair instead of chaining.
     */
    private long lastTapTime = 0;
    private float lastTapX = 0, lastTapY = 0;
    /**
     * Touch-down coordinates, used by onActionMove to measure how far a finger drags.
     */
    private float downX = 0, downY = 0;
    private long downPosition = 0;
    private long downTime = 0;
    /**
     * Set when a touch-down completes a double tap. The matching up then only re-arms auto-hide
     * instead of toggling the controls.
     */
    private boolean tapPending = false;
    private boolean moved = false;
    /**
     * seeking gates the repeating seek runnable; longPressing marks that the current gesture
     * turned into a hold.
     */
    private boolean seeking = false;
    private boolean longPressing = false;
    private boolean seekForward = false;
    private int errorRetries = 0;
    /**
     * Each is non-null while posted; cancelSeekAndHide removes both from the handler and nulls
     * them.
     */
    private Runnable longPressTask, seekTask;

    public PlayerManager(Context context, PlayerView playerView, JSONObject data) {
        this.playerView = playerView;

        // With this flag ExoPlayer pauses when audio output becomes noisy, for example when
        // headphones are unplugged.
        player = new ExoPlayer.Builder(context)
            .setHandleAudioBecomingNoisy(true)
            .build();
        // The true flag lets the player manage audio focus itself for movie content.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(), true);
        playerView.setPlayer(player);
        // Touches do not hide the controller on their own; this class's touch listener drives
        // visibility instead.
        playerView.setControllerHideOnTouch(false);
        // One preferences file holds all videos; each video gets its own key.
        prefs = context.getSharedPreferences("VideoPlaybackPrefs", Context.MODE_PRIVATE);
        // Runs last, so playerView and prefs are already set when loading reads them.
        loadVideo(data);
    }


// ==== ===== =====
// -- Player Core --
// ==== ===== =====
private void loadVideo(JSONObject data) {
    try {
        // An absent or empty URL only logs and returns. No listener or touch handling is attached
        // then, so the view does not respond to gestures.
        if (!data.has("videoUrl") || data.getString("videoUrl").isEmpty()) {
            Log.e("PlayerManager", "Video URL is missing or empty");
            return;
        }

        // buildMediaItem also assigns videoUrl. The position key below depends on it, so this call
        // must come first.
        MediaItem mediaItem = buildMediaItem(data);
        player.setMediaItem(mediaItem);

        player.prepare();
        // The key ignores the query string, so "video?t=1" and "video?t=2" share one saved
        // position.
        String key = "position_" + stripQuery(videoUrl).hashCode();
        long savedPos = prefs.getLong(key, 0);
        // The default 0 means there is no saved position, and playback starts from the beginning.
        if (savedPos > 0) player.seekTo(savedPos);
        player.setPlayWhenReady(true);

        // EventLogger writes player events to logcat for debugging.
        player.addAnalyticsListener(new EventLogger());

        player.addListener(new Player.Listener() {

            // The position is read before player.prepare() so it can be passed back afterwards. A
            // position of 0 is not passed. After three retries the error stays, until the play
            // button prepares the player again.
            @Override
            public void onPlayerError(PlaybackException error) {
                // The post-increment compares the old count: it is 0, 1 and 2 on the first three
                // errors, which are recovered, and 3 or more from the fourth error on.
                if (errorRetries++ >= 3) return;
                Log.w("PlayerManager", "Playback error, recovering: " + error.getMessage());
                long pos = player.getCurrentPosition();
                player.prepare();

                if (pos > 0) player.seekTo(pos);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // On ENDED, savePosition drops the key because the position has reached the
                // duration.
                if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                    savePosition();
                }

                if (playbackState == Player.STATE_BUFFERING) {
                    // Buffering only shows the controls and arms no hide, so they stay up while
                    // loading.
                    showControls();
                } else if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                    View controls = playerView.findViewById(ViewIds.controlsView);
                    // The hide is re-armed only if the controls are already visible, so reaching
                    // READY does not pop them up. At ENDED, isPlaying is false, so
                    // scheduleAutoHide shows them without arming a hide.
                    if (controls != null && controls.getVisibility() == View.VISIBLE) {
                        scheduleAutoHide();
                    }
                }
            }
        });

        // Attached only after the item, the seek and the listener are all set up.
        attachTouchListener();

    } catch (JSONException e) {
        Log.e("PlayerManager", "Error parsing video data", e);
    } catch (Exception e) {
        // Any other failure is logged and swallowed, so the constructor still returns, possibly
        // with no listener attached.
        Log.e("PlayerManager", "Unexpected error during player initialization", e);
    }
}

// ==== ====== =====
// -- Touch Handling --
// ==== ====== =====

    private void attachTouchListener() {
        // Returning false passes the event on to the view's own handling; returning true consumes
        // it here.
        playerView.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View controlBar = playerView.findViewById(ViewIds.controlBar);
                // A touch-down in the visible control bar's band is not handled, so the bar's
                // buttons receive it.
                if (controlBar != null
                        && controlBar.getVisibility() == View.VISIBLE
                        && isTouchInView(event, controlBar)) {
                    return false;
                }
            }

            // Compared with getAction(), so other actions, such as secondary pointers, fall to
            // return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return onActionDown(event, v);

                case MotionEvent.ACTION_MOVE:
                    return onActionMove(event);

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return onActionUp(event);
            }
            return false;
        });
    }

    /**
     * Compares only the vertical range, in screen coordinates that match getLocationOnScreen. For
     * example, a bar at top 900 with height 120 accepts a raw Y from 900 to 1020 at any X.
     */
    private boolean isTouchInView(MotionEvent event, View target) {
        int[] loc = new int[2];
        target.getLocationOnScreen(loc);

        int top = loc[1];
        int bottom = top + target.getHeight();

        int touchY = (int) event.getRawY();

        return touchY >= top && touchY <= bottom;
    }


    private boolean onActionDown(MotionEvent e, View v) {
        downX = e.getX();
        downY = e.getY();
        downPosition = player.getCurrentPosition();
        downTime = System.currentTimeMillis();
        moved = false;
        longPressing = false;
        // Make sure no overlay removal runnables cross over.
        cancelPendingActions();

        long now = System.currentTimeMillis();
        // The 300 ms window is measured from down to down. A first down at t=1000 stores 1000; a
        // second at 1250 gives 250 < 300, so it is a double tap and is consumed.
        if (now - lastTapTime < 300) {
            onDoubleTap(e, v);
            tapPending = true;
            return true;
        } else {
            lastTapTime = now;
            lastTapX = e.getX();
            lastTapY = e.getY();
            // The first down returns false so the view still gets it, and it arms a 500 ms long
            // press. A drag over 20 px or any up cancels that press first.
            scheduleLongPress(e.getX(), v.getWidth());
            return false;
        }
    }


    private boolean onActionMove(MotionEvent e) {
        float dx = e.getX() - downX;
        float dy = e.getY() - downY;

        // Consume moves while a long-press seek is running.
        if (seeking) {
            return true;
        }

        // A drag over 20 px on either axis cancels the pending long press before it fires.
        if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {
            moved = true;
            cancelSeekAndHide();
        }
        return false;
    }


   private boolean onActionUp(MotionEvent e) {
       // Every up first stops the seek loop and fades the indicators. This clears seeking before
       // the branches below run.
       fadeOutIndicators();
        cancelPendingActions();
       long duration = System.currentTimeMillis() - downTime;

        // The hold has ended: it is consumed, and the controls get a fresh auto-hide.
        if (longPressing) {
            seeking = false;
            longPressing = false;
            scheduleAutoHide();
            return true;
        }

        if (tapPending) {
            tapPending = false;
            moved = false;
            // Show the controls, then auto-hide
            scheduleAutoHide();
            return true;
        }

        // A tap shorter than 300 ms without movement toggles the controls: if visible, the pending
        // hide is dropped and they fade out; if hidden, they are shown and a hide is armed. For
        // example, down at 1000 and up at 1200 gives 200.
        if (duration < 300 && !moved) {
            View controlsView = playerView.findViewById(ViewIds.controlsView);
            if (controlsView != null && controlsView.getVisibility() == View.VISIBLE) {
                if (hideControlsTask != null) {
                    handler.removeCallbacks(hideControlsTask);
                }
                hideControls();
            } else {
                scheduleAutoHide();
            }
            return true;
        }

        // A still press of 300 ms or more that ends before the 500 ms long press falls through
        // unconsumed.
        moved = false;
        return false;
    }


    // ==== ======== =====
    // -- Seek/Tap/LongPress --
    // ==== ======== =====

    private void onDoubleTap(MotionEvent e, View v) {
        float distX = e.getX() - lastTapX;
        float distY = e.getY() - lastTapY;
        float distance = (float) Math.sqrt(distX * distX + distY * distY);

        // The distance between the two touch-down points decides the action. Taps at (100,200) and
        // (160,280) give dx 60 and dy 80, a distance of 100, which is not below 100, so that pair
        // seeks instead of toggling.
        if (distance < 100) {
            // Taps close together: toggle playback
            togglePlayPause();

        } else {

            seekByDoubleTap(e.getX(), v.getWidth());
        }
        lastTapTime = 0;
        lastTapX = 0;
        lastTapY = 0;
    }

    private void cancelPendingActions() {
        // Cancel any indicator overlay removals too
        if (hideOverlayTask != null) handler.removeCallbacks(hideOverlayTask);

        // Fade UI before clearing state
        cancelSeekAndHide();
    }

    private void scheduleLongPress(float x, float viewWidth) {
        // Captures x and the width at touch-down. onActionDown already removed any earlier task,
        // so replacing the reference leaves none posted.
        longPressTask = () -> onLongPress(x, viewWidth);
        handler.postDelayed(longPressTask, 500);
    }

    private void cancelSeekAndHide() {
        // Both tasks are null-checked. With nothing pending, this call only fades the indicators
        // and clears seeking.
        if (longPressTask != null) {
            handler.removeCallbacks(longPressTask);
            longPressTask = null;
        }

        if (seekTask != null) {
            handler.removeCallbacks(seekTask);
            seekTask = null;
        }

        // Fade the indicators out
        fadeOutIndicators();

        seeking = false; // Just stop seeking, let indicators hide themselves
    }

    private void onLongPress(float x, float viewWidth) {
        seeking = true;
        longPressing = true;
        // Holding on the right half seeks forward. With width 1080 the half is 540, so x=600 seeks
        // forward.
        seekForward = x > viewWidth / 2;
        showIndicator(seekForward);
        startSeeking(seekForward);
        Log.d("PlayerManager", "Long press detected, seeking " + (seekForward ? "forward" : "backward"));
    }

    private void startSeeking(boolean forward) {

        // Show controls and cancel the pending auto-hide
        showControls();

        // Drops the pending hide so the controls stay up through the seek; onActionUp re-arms it.
        handler.removeCallbacks(hideControlsTask);

        seekTask = new Runnable() {
            @Override
            public void run() {
                // The flag is checked on every tick, so clearing it stops the loop even if this
                // run was already dequeued.
                if (!seeking) return;
                long currentPos = player.getCurrentPosition();
                long duration = player.getDuration();
                // Steps of 1 s are clamped to the media. Position 59500 with duration 60000 goes
                // to 60000; backward from 400 goes to 0.
                long newPos = forward ? Math.min(currentPos + 1000, duration) : Math.max(currentPos - 1000, 0);
                player.seekTo(newPos);
                // Reschedules itself every 100 ms, so each held second moves about 10 s of media.
                handler.postDelayed(this, 100);
            }
        };
        handler.post(seekTask);
    }

    private void seekByDoubleTap(float x, float viewWidth) {
        boolean forward = x > viewWidth / 2;
        long pos = player.getCurrentPosition();
        long duration = player.getDuration();
        if (forward) {
            // A 10 s jump clamped to the duration; backward, position 5000 becomes 0.
            long newPos = Math.min(pos + 10000, duration);
            player.seekTo(newPos);
            animateIndicator(true);
            Log.d("PlayerManager", "Seek forward 10s by double tap");
        } else {
            long newPos = Math.max(pos - 10000, 0);
            player.seekTo(newPos);
            animateIndicator(false);
            Log.d("PlayerManager", "Seek backward 10s by double tap");
        }
    }

    // ==== ============= =====
    // -- Controls Visibility --
    // ==== ============= =====

    public void hideControlsNow() {
        // Unlike hideControls, it ignores the overlay, cancels any running fade and hides at once.
        if (hideControlsTask != null) handler.removeCallbacks(hideControlsTask);
        View controls = playerView.findViewById(ViewIds.controlsView);
        if (controls != null) {
            controls.animate().cancel();
            controls.setAlpha(0f);
            controls.setVisibility(View.GONE);
        }
    }

    private void showControls() {
        View controlsView = playerView.findViewById(ViewIds.controlsView);
        if (controlsView != null) {
            // Visibility is set before the fade-in so the 500 ms alpha animation can be seen.
            controlsView.setVisibility(View.VISIBLE);
            controlsView.animate().alpha(1f).setDuration(500);
        }
    }

    private void hideControls() {
        // 1) If an overlay is still up, skip hiding entirely
        View overlayView = playerView.findViewById(ViewIds.overlayView);
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            return;
        }

        // 2) Otherwise fade the controls out
        View controlsView = playerView.findViewById(ViewIds.controlsView);
        if (controlsView != null) {
            controlsView.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(() -> controlsView.setVisibility(View.GONE));
        }
    }


    private void autoHideControls() {
        hideControls();
    }

    /**
     * Always shows the controls. The 5 s hide is armed only while player.isPlaying() is true.
     */
    private void scheduleAutoHide() {
        // Removing the previous hide keeps one pending at most and restarts the 5 s count.
        if (hideControlsTask != null) handler.removeCallbacks(hideControlsTask);
        showControls();
        if (player != null && player.isPlaying()) {

            hideControlsTask = () -> autoHideControls();
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    /**
     * Public entry for callers outside this class to show the controls and restart the hide timer.
     */
    public void restartAutoHide() {
        scheduleAutoHide();
    }

    // ==== ============= =====
    // -- Play/Pause Handling --
    // ==== ============= =====

    private void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                Log.d("PlayerManager", "Paused by double tap");
            } else {
                player.play();
                Log.d("PlayerManager", "Playing by double tap");
            }
            scheduleAutoHide();
        }
    }

    // ==== ====== =====
    // -- Indicators --
    // ==== ====== =====

    private void showIndicator(boolean forward) {
        View indicator = forward
                ? playerView.findViewById(ViewIds.forwardIndicator)
                : playerView.findViewById(ViewIds.backwardIndicator);
        if (indicator != null) {
            indicator.setVisibility(View.VISIBLE);
            // Fixed at 0.7 alpha with no fade; it stays until fadeOutIndicators runs on release or
            // cancel.
            indicator.setAlpha(0.7f);
        }
    }

    private void animateIndicator(boolean forward) {
        View indicator = forward
                ? playerView.findViewById(ViewIds.forwardIndicator)
                : playerView.findViewById(ViewIds.backwardIndicator);
        if (indicator != null) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setAlpha(0f);
            // Fades in over 200 ms, then out over 300 ms, then becomes GONE, about 500 ms in
            // total.
            indicator.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .withEndAction(() -> {
                        indicator.animate()
                                .alpha(0f)
                                .setDuration(300)
                                .withEndAction(() -> indicator.setVisibility(View.GONE));
                    });
        }
    }

    private void fadeOutIndicators() {
        View forward = this.playerView.findViewById(ViewIds.forwardIndicator);
        View backward = this.playerView.findViewById(ViewIds.backwardIndicator);

        // Only visible indicators are faded, each over 200 ms before becoming GONE.
        if (forward != null && forward.getVisibility() == View.VISIBLE) {
            forward.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> forward.setVisibility(View.GONE));
        }

        if (backward != null && backward.getVisibility() == View.VISIBLE) {
            backward.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> backward.setVisibility(View.GONE));
        }
    }


    // ==== ========= =====
    // -- Media Item --
    // ==== ========= =====

    private MediaItem buildMediaItem(JSONObject data) throws JSONException {
        // getString throws JSONException for a missing key, which loadVideo catches.
        videoUrl = data.getString("videoUrl");
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(videoUrl));
        String subtitle = null;
        if (data.has("subtitle")) {
            subtitle = data.getString("subtitle");
            if (!subtitle.isEmpty()) {
                // A non-empty subtitle is added as a WebVTT track with language "fa", selected by
                // default.
                builder.setSubtitleConfigurations(ImmutableList.of(
                        new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle))
                                .setMimeType("text/vtt")
                                .setLanguage("fa")
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build()));
            }
        } else {
            // Only an absent subtitle key hides the subtitle view; a present but empty one leaves
            // it as it is.
            View subtitleView = playerView.findViewById(ViewIds.subtitleView);
            subtitleView.setVisibility(View.GONE);
        }

        return builder.build();
    }

    // ==== ============ =====
    // -- Save Playback Position --
    // ==== ============= =====
    private void savePosition() {
        // Skips saving when loading never set a URL.
        if (player == null || videoUrl == null) return;
        long currentPosition = player.getCurrentPosition();
        String key = "position_" + stripQuery(videoUrl).hashCode();
        // A video played to its end starts over next time, so its saved position is dropped.
        if (player.getDuration() > 0 && currentPosition >= player.getDuration()) {
            prefs.edit().remove(key).apply();
            return;
        }
        // Position 0 is not written, so an earlier saved value such as 30000 stays if playback is
        // at 0.
        if (currentPosition > 0) {
            prefs.edit().putLong(key, currentPosition).apply();
        }
    }

    private static String stripQuery(String url) {
        // Null gives an empty string; "clip?x=1" gives "clip".
        if (url == null) return "";
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) : url;
    }



    // ==== ===== =====
    // -- Cleanup --
    // ==== ===== =====

    public void release() {
        if (player != null) {
            // Removes pending long-press and seek runnables so they do not act on the player after
            // release.
            cancelPendingActions();
            fadeOutIndicators();
            // Saves while the media item is still set, before stop and clearMediaItems reset the
            // position.
            savePosition();

            // Fully stop and reset player state
            player.stop();
            player.clearMediaItems();
            // After release the player cannot be used again, though getPlayer still returns it.
            player.release();
        }
    }

    public void pauseAndSave() {
        if (player != null) {
            // Persist the current position before pausing
            savePosition();
            player.pause();
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }


}
