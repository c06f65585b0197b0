/*
 * Runs the VideoPlayer activity under Robolectric against a generated 60 s WAV file and a one-cue
 * WebVTT file, and checks its playback and touch handling through the PlayerView and ExoPlayer it
 * exposes. Each test opens the activity with a JSON "data" extra, then drives the player, the
 * clock and synthetic MotionEvents, and reads view visibility and player state. A test that
 * reopens destroys the previous activity first, because the controller field keeps only the latest
 * one for close(), and teardown is also where a saved position must be written for the next open
 * to read. Taps that must not pair are kept apart by real sleeps, while other waits go through
 * TestSupport's idle and await.
 */
package player;

import static com.selvalor.TestSupport.await;
import static com.selvalor.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.selvalor.R;
import com.selvalor.VideoPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private String video;
    private String subtitle;
    /**
     * The latest activity opened; open() overwrites it without destroying the previous one, so
     * tests destroy it themselves before reopening.
     */
    private ActivityController<VideoPlayer> controller;
    /**
     * Re-read on every open(), so after a reopen view and player belong to the new activity.
     */
    private PlayerView view;
    private ExoPlayer player;

    /**
     * 60 s of silence as a mu-law WAV, which no decoder here plays, so the position follows the
     * clock (Robolectric's AudioTrack would play PCM at once); and one WebVTT cue.
     */
    @Before
    public void writeMedia() throws Exception {
        // Robolectric plays an animation by moving the clock through it; instant fades keep the
        // clock to the time each test gives.
        ValueAnimator.setDurationScale(0f);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File wav = new File(dir, "silence.wav");
        // Bytes of sample data: 8000 one-byte mono samples per second for 60 s, which is why the
        // tests expect a 60000 ms duration.
        int data = 60 * 8000;
        try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // WAV fields are little-endian and RandomAccessFile writes big-endian, so every int
            // and short is byte-swapped; the RIFF size is the whole file less its first 8 bytes:
            // 44 + data - 8.
            out.writeInt(Integer.reverseBytes(36 + data));
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            // A 16-byte fmt chunk follows: format tag 7, then channels, sample rate, byte rate,
            // block align and bits per sample, in that order.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 7));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(Integer.reverseBytes(data));
            // Extends the file to the 44-byte header plus the data length, so the data chunk's
            // declared size is really there; the sample bytes are never written one by one.
            out.setLength(44 + data);
        }
        File vtt = new File(dir, "fa.vtt");
        // One cue from 0 to 30 s; Files.writeString encodes in UTF-8, which the non-ASCII cue text
        // needs.
        Files.writeString(vtt.toPath(), "WEBVTT\n\n00:00.000 --> 00:30.000\nسلام\n");
        video = "file://" + wav.getPath();
        subtitle = "file://" + vtt.getPath();
    }

    @After
    public void close() {
        // Null when a test failed before open(); pause, stop, destroy is the order the lifecycle
        // requires from a resumed activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens VideoPlayer as the app does. */
    private void open(JSONObject data) {
        // The JSON travels as a string extra named "data", the form the React module also sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("data", data.toString());
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views are laid out before tests read sizes or touch them.
        controller = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
        view = controller.get().findViewById(R.id.player_view);
        player = (ExoPlayer) view.getPlayer();
    }

    private void openReady(JSONObject data) {
        open(data);
        // Waits up to 10000 through TestSupport.await for STATE_READY, after which duration and
        // position are known.
        await(() -> player.getPlaybackState() == Player.STATE_READY, 10000);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; coordinates are in the view's
        // own space, since the event goes straight to the view.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatched.
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // The short idle lets work posted by the touch handlers run before the next tap or
        // assertion.
        idle(10);
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    /** Past PlayerManager's 300 ms pairing window, in real time. */
    private static void apart() throws InterruptedException {
        Thread.sleep(350);
    }

    @Test
    public void playsTheUrlWithItsSubtitleAndResumesWhereItWasPaused() throws Exception {
        // The "?t=1" query makes this URL differ from the plain one opened below, so the resume
        // check passes only if the saved position is found across the two forms.
        openReady(new JSONObject().put("videoUrl", video + "?t=1").put("subtitle", subtitle));
        // 60000 ms follows from 480000 data bytes at 8000 bytes per second.
        assertEquals(60000, player.getDuration());
        assertEquals(View.VISIBLE, visibility(ViewIds.subtitleView));
        assertEquals("text/vtt", player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).mimeType);
        player.seekTo(12000);
        // Idles so the seek is applied before the activity is torn down.
        idle(50);

        // Teardown must store the position here, since the next open has to start at 12000 or
        // later.
        controller.pause().stop().destroy();
        openReady(new JSONObject().put("videoUrl", video));

        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 12000);

        // 200 ms before the end, so playback reaches STATE_ENDED quickly; a finished video must
        // then reopen near 0 rather than at its end.
        player.seekTo(59800);
        await(() -> player.getPlaybackState() == Player.STATE_ENDED, 10000);
        controller.pause().stop().destroy();
        openReady(new JSONObject().put("videoUrl", video));
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() < 1000);
    }

    @Test
    public void noSubtitleKeyHidesTheSubtitleView() throws Exception {
        open(new JSONObject().put("videoUrl", video));
        // Without a subtitle key the view is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, visibility(ViewIds.subtitleView));
    }

    @Test
    public void anEmptyUrlSetsNothingUp() throws Exception {
        open(new JSONObject().put("videoUrl", ""));
        // An empty videoUrl adds no media item and leaves no touch listener, so gestures are not
        // wired either.
        assertEquals(0, player.getMediaItemCount());
        assertNull(shadowOf(view).getOnTouchListener());
    }

    @Test
    public void aPlaybackErrorPreparesAgainThreeTimes() throws Exception {
        AtomicInteger errors = new AtomicInteger();
        // Appending .missing names a file that does not exist, so every prepare fails.
        open(new JSONObject().put("videoUrl", video + ".missing"));
        // Added after open(), so only errors raised once the activity is set up are counted.
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) { errors.incrementAndGet(); }
        });
        await(() -> errors.get() >= 2, 10000);
        // After two errors, 2 s of wall time pass with no early exit, so later retries, and any
        // beyond the expected count, have time to arrive.
        long until = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > until, 10000);
        // 4 is the first failure plus three re-prepares; no fifth attempt follows and the player
        // is left IDLE.
        assertEquals(4, errors.get());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void aTapShowsTheControlsThatHideFiveSecondsLater() throws Exception {
        openReady(new JSONObject().put("videoUrl", video));
        // 6000 passes the 5 s auto-hide, so the controls start hidden whatever was shown at
        // launch.
        idle(6000);
        assertEquals(View.GONE, visibility(ViewIds.controlsView));

        tap(view.getWidth() / 2f, view.getHeight() / 2f);
        // 4500 into the 5 s the controls are still up.
        idle(4500);
        // Shown on screen: PlayerControlView around them has not hidden itself either.
        assertTrue(view.findViewById(ViewIds.controlsView).isShown());
        // 1100 more reaches 5600, past 5000, so they are gone.
        idle(1100);
        assertEquals(View.GONE, visibility(ViewIds.controlsView));

        // The sleeps keep each tap from pairing with the one before; the first tap shows the
        // controls and the second hides them again, so a single tap toggles them.
        apart();
        tap(view.getWidth() / 2f, view.getHeight() / 2f);
        apart();
        tap(view.getWidth() / 2f, view.getHeight() / 2f);
        idle(600);
        assertEquals(View.GONE, visibility(ViewIds.controlsView));
    }

    @Test
    public void aDoubleTapCloseTogetherTogglesPlayback() throws Exception {
        openReady(new JSONObject().put("videoUrl", video));
        // Playback starts on its own once ready.
        assertTrue(player.isPlaying());

        // Two taps 20 px and 10 px apart count as close together; they pause playback and leave
        // the controls visible.
        tap(100, 100);
        tap(120, 110);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(ViewIds.controlsView));

        // Sleep so the next pair is not read together with the previous tap.
        apart();
        tap(100, 100);
        tap(120, 110);
        // Resuming is awaited, because isPlaying turns true only once the player reports it.
        await(player::isPlaying, 5000);
    }

    @Test
    public void aDoubleTapFarApartSeeksTenSecondsTowardTheTappedHalf() throws Exception {
        openReady(new JSONObject().put("videoUrl", video));
        // Paused so the position stays at the seek target and the checks can be exact.
        player.pause();
        player.seekTo(30000);
        // 10 px from each edge puts the taps in opposite halves of the view.
        float left = 10, right = view.getWidth() - 10, y = view.getHeight() / 2f;

        tap(left, y);
        // The second tap is on the right half, so the pair seeks forward: 30000 + 10000 = 40000.
        tap(right, y);
        assertEquals(40000, player.getCurrentPosition());

        apart();
        player.seekTo(4000);
        tap(right, y);
        // Now the second tap is on the left: 4000 - 10000 would be -6000, and the position stops
        // at 0.
        tap(left, y);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void aLongPressSeeksWhileHeldWithItsIndicator() throws Exception {
        openReady(new JSONObject().put("videoUrl", video));
        player.pause();
        // Paused at 10000 so any change comes from the held press, not from playback.
        player.seekTo(10000);
        float x = view.getWidth() - 10, y = view.getHeight() / 2f;

        touch(MotionEvent.ACTION_DOWN, x, y);
        // After 500 ms held on the right side, the press counts as long and the forward indicator
        // shows.
        idle(500);
        assertEquals(View.VISIBLE, visibility(ViewIds.forwardIndicator));
        idle(1000);
        touch(MotionEvent.ACTION_UP, x, y);
        long released = player.getCurrentPosition();
        idle(1000);

        // About 1.5 s held in all moved the position 9 to 12 s forward from 10000.
        assertTrue(String.valueOf(released), released >= 19000 && released <= 22000);
        // Seeking stops at release, the indicator goes and the controls are left showing.
        assertEquals(released, player.getCurrentPosition());
        assertEquals(View.GONE, visibility(ViewIds.forwardIndicator));
        assertEquals(View.VISIBLE, visibility(ViewIds.controlsView));
    }

    @Test
    public void touchesOnTheControlBarPassThrough() throws Exception {
        openReady(new JSONObject().put("videoUrl", video));
        View bar = view.findViewById(ViewIds.controlBar);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        float y = at[1] + bar.getHeight() / 2f;

        // On the position text, which takes no touches itself.
        View position = view.findViewById(androidx.media3.ui.R.id.exo_position);
        position.getLocationOnScreen(at);
        // The middle of the position text: the taps land on the bar, on a view that does not
        // consume them.
        float x = at[0] + position.getWidth() / 2f;
        tap(x, y);
        tap(x, y);

        // A close double tap that pauses elsewhere leaves playback running here.
        assertTrue(player.isPlaying());
        // Pressed at the bar's height on the right edge, where a press elsewhere shows the forward
        // indicator after 500 ms; no UP is sent, and close() ends the activity.
        touch(MotionEvent.ACTION_DOWN, view.getWidth() - 10, y);
        idle(600);
        assertEquals(View.GONE, visibility(ViewIds.forwardIndicator));
    }
}
