/*
 * Drives DownloadManagerModule end to end under Robolectric against a TestSupport.Server that
 * serves 512 KiB of seeded random bytes. Every event the module sends to JavaScript lands in the
 * events list through the ReactApplicationContext callback. awaitEvent polls that list by event
 * name and item id while the download threads run. DownloadManager is a singleton, so setUp and
 * tearDown pause the old instance's downloads and clear its static field; each test, and each
 * simulated restart, then starts from what SharedPreferences holds. Each test starts a download
 * through the module, starts the service by hand, and then waits for events.
 */
package com.selvalor.downloader;

import static com.selvalor.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.selvalor.TestSupport;
import com.selvalor.VideoPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import mediastore.MediaStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import downloads.DownloadItem;
import player.VideoReactPackage;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Written from download threads and read by the polling loop, hence a copy-on-write list.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * 512 KiB, so with eight connections each range is 512 × 1024 / 8 = 65536 bytes.
     */
    private final byte[] body = new byte[512 * 1024];
    private Application app;
    private TestSupport.Server server;
    private DownloadManagerModule module;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        // Clears any instance left from an earlier test before anything calls getInstance.
        restartManager();
        app = RuntimeEnvironment.getApplication();
        // A fixed seed gives the same bytes on every run, and random content makes a chunk written
        // at the wrong offset fail the byte comparison.
        new Random(7).nextBytes(body);
        server = new TestSupport.Server(body);
        ReactApplicationContext context = new ReactApplicationContext(app, (name, data) -> events.add(new Object[]{name, data}));
        // As React Native loads the package: the download module is the second one.
        module = (DownloadManagerModule) new VideoReactPackage().createNativeModules(context).get(1);
    }

    @After
    public void tearDown() throws Exception {
        restartManager();
        server.stop();
    }

    /** A new DownloadManager, as after the app restarts; the old one's tasks are stopped first. */
    private static void restartManager() throws Exception {
        // old is null when getInstance was not called since the last drop; then there is nothing
        // to pause.
        DownloadManager old = dropManager();
        if (old != null) {
            for (DownloadItem item : old.getDownloadList()) old.pauseDownload(item.id);
        }
    }

    /** Forgets the singleton, so the next getInstance() loads from SharedPreferences; returns the old one. */
    private static DownloadManager dropManager() throws Exception {
        // Reflection reaches the private static field named instance, so renaming that field
        // breaks every test here.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DownloadManager old = (DownloadManager) instance.get(null);
        instance.set(null, null);
        return old;
    }

    /** JS's startDownload, then Android starting the service that the module asked for. */
    private String start(String path, String fileName) {
        TestSupport.Result result = new TestSupport.Result();
        // Thumbnail, episode label and quality are fixed values so the listing test can check they
        // were stored; the promise is expected to resolve with the file name.
        module.startDownload(server.url(path), fileName, "Title " + fileName, "thumb.jpg", "E1", "720p", result);
        assertEquals(fileName, result.value);
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is built once per test and reused, so later starts reach the same instance,
        // as they would reach a running service.
        if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        List<DownloadItem> items = DownloadManager.getInstance().getDownloadList();
        // New items are appended, so the last item in the list is the download just started.
        return items.get(items.size() - 1).id;
    }

    private String downloaded(String path, String fileName) {
        String id = start(path, fileName);
        awaitEvent("DownloadComplete", id);
        return id;
    }

    private WritableMap awaitEvent(String name, String id) {
        WritableMap[] found = new WritableMap[1];
        await(() -> {
            for (Object[] e : events) {
                // Each poll scans every event and keeps the last match, so for a repeated event
                // such as DownloadProgress the latest payload is returned.
                if (e[0].equals(name) && id.equals(((Map<?, ?>) e[1]).get("id"))) found[0] = (WritableMap) e[1];
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** The listeners run one after the other on the download's thread: the service's may come after JS's event. */
    private Notification awaitNotification(String id) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notifications are posted under the hash of the item id, the same id DownloadNotifier
        // passes to notify.
        await(() -> shadowOf(manager).getNotification(id.hashCode()) != null, 5000);
        return shadowOf(manager).getNotification(id.hashCode());
    }

    private DownloadItem item(String id) {
        return DownloadManager.getInstance().getItem(id);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void startDownloadFetchesEveryRangeIntoOneFile() throws Exception {
        String id = start("/file", "movie.mp4");

        WritableMap done = awaitEvent("DownloadComplete", id);
        assertArrayEquals(body, read((String) done.get("filePath")));
        // Eight ranges match the default connection count, and the last range runs from 7 × 65536
        // = 458752 to 524287, the final byte.
        assertEquals(8, server.ranges.size());
        assertTrue(server.ranges.contains("bytes=" + (7 * (body.length / 8)) + "-" + (body.length - 1)));
        // The list-changed event must be the very first event, sent before any progress event.
        assertEquals("DownloadListChanged", events.get(0)[0]);
    }

    @Test
    public void unknownLengthDownloadsAsOneStreamThatPauses() throws Exception {
        String id = start("/stream", "live.ts");

        awaitEvent("DownloadComplete", id);
        // With no length there are no Range requests and no split; progress stays 0 because
        // DownloadItem.progress gives 0 while totalBytes is unknown.
        assertArrayEquals(body, read(item(id).filePath));
        assertTrue(server.ranges.isEmpty());
        assertEquals(0, awaitEvent("DownloadProgress", id).get("progress"));

        // ?slow keeps the stream open long enough to pause it partway through the transfer.
        String paused = start("/stream?slow", "paused.ts");
        awaitEvent("DownloadProgress", paused);
        module.pauseDownload(paused);
        awaitEvent("DownloadPaused", paused);
        assertEquals("PAUSED", item(paused).status);
    }

    @Test
    public void aServerThatIgnoresRangesFailsInsteadOfMixingChunks() {
        // The server answers every ranged GET with the whole body and 200, so each connection
        // would get overlapping data; the download must end in ERROR instead.
        String id = start("/file?norange", "whole.mp4");

        awaitEvent("DownloadError", id);
        assertEquals("ERROR", item(id).status);
    }

    @Test
    public void pauseThenResumeAfterARestartContinuesEachChunk() throws Exception {
        String id = start("/file?slow", "slow.mp4");
        // Waiting for a progress event ensures some bytes are written before the pause.
        awaitEvent("DownloadProgress", id);

        module.pauseDownload(id);
        awaitEvent("DownloadPaused", id);
        assertEquals("PAUSED", item(id).status);
        // Ranges requested before the pause; every entry from this index on comes from the resume.
        int before = server.ranges.size();
        // Simulates a restart: the new instance loads from SharedPreferences, and the module must
        // be added again as its listener for events to reach the list.
        restartManager();
        DownloadManager.getInstance().init(app);
        DownloadManager.getInstance().addListener(module);
        // A new connection count applies to new downloads; this one keeps its split.
        module.setMaxConnections(3, new TestSupport.Result());
        module.resumeDownload(id);

        assertResumedEachChunkWhereItStopped(id, before);
    }

    /** Every request after the resume starts past its chunk's first byte, and the file is whole. */
    private void assertResumedEachChunkWhereItStopped(String id, int before) throws Exception {
        awaitEvent("DownloadComplete", id);
        assertArrayEquals(body, read(item(id).filePath));
        List<String> resumed = server.ranges.subList(before, server.ranges.size());
        assertFalse(resumed.isEmpty());
        for (String range : resumed) {
            // The offset 6 skips the bytes= prefix; a start that is a multiple of 65536, including
            // 0, would mean a chunk started again from its beginning.
            long startByte = Long.parseLong(range.substring(6, range.indexOf('-')));
            assertTrue(range, startByte % (body.length / 8) != 0);
        }
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        String id = start("/file?slow", "gone.mp4");
        awaitEvent("DownloadProgress", id);
        String path = item(id).filePath;

        module.cancelDownload(id);
        // Advances the main looper by 500 ms of fake time before checking the file and the list.
        TestSupport.idle(500);

        assertFalse(new File(path).exists());
        assertTrue(DownloadManager.getInstance().getDownloadList().isEmpty());
    }

    @Test
    public void downloadsAreListedInOrderAndSurviveARestart() throws Exception {
        // One ranged download and one unranged download, each finished before the next starts, so
        // the list order can be checked against the start order.
        String first = downloaded("/file", "one.mp4");
        String second = downloaded("/stream", "two.mp4");

        TestSupport.Result result = new TestSupport.Result();
        module.getDownloads(result);
        WritableArray list = (WritableArray) result.value;
        assertEquals(2, list.size());
        Map<?, ?> one = (Map<?, ?>) list.get(0);
        assertEquals(first, one.get("id"));
        assertEquals("Title one.mp4", one.get("title"));
        assertEquals("thumb.jpg", one.get("thumbnail"));
        assertEquals("E1", one.get("episodeLabel"));
        assertEquals("720p", one.get("quality"));
        assertEquals("COMPLETED", one.get("status"));
        // A completed download reports 100 percent, and the stored metadata comes back unchanged.
        assertEquals(100, one.get("progress"));

        restartManager();
        DownloadManager.getInstance().init(app);
        List<DownloadItem> reloaded = DownloadManager.getInstance().getDownloadList();
        assertEquals(first, reloaded.get(0).id);
        assertEquals(second, reloaded.get(1).id);
        assertEquals("720p", reloaded.get(0).quality);
    }

    @Test
    public void aDownloadRunningAtRestartComesBackPaused() throws Exception {
        String id = start("/file?slow", "cut.mp4");
        awaitEvent("DownloadProgress", id);
        // The running instance is dropped without pausing, and a new one is loaded as after a
        // process restart; the reloaded item must read PAUSED. Only then is the old instance's
        // task stopped.
        DownloadManager running = dropManager();
        DownloadManager.getInstance().init(app);
        running.pauseDownload(id);

        assertEquals("PAUSED", item(id).status);
    }

    @Test
    public void removeKeepsOrDeletesTheFile() throws Exception {
        String kept = downloaded("/file", "keep.mp4");
        String deleted = downloaded("/file", "drop.mp4");
        String keptPath = item(kept).filePath, deletedPath = item(deleted).filePath;

        // removeDownload forgets the item but keeps its file; removeDownloadWithFile deletes both.
        module.removeDownload(kept);
        module.removeDownloadWithFile(deleted);

        assertTrue(new File(keptPath).exists());
        assertFalse(new File(deletedPath).exists());
        assertTrue(DownloadManager.getInstance().getDownloadList().isEmpty());
    }

    @Test
    public void settingsClampConnectionsAndKeepNamesInsideTheDir() throws Exception {
        TestSupport.Result settings = new TestSupport.Result();
        module.getDownloadSettings(settings);
        WritableMap map = (WritableMap) settings.value;
        // The default is 8 connections, and the current download directory is also the first
        // directory offered.
        assertEquals(8, map.get("maxConnections"));
        assertEquals(map.get("downloadDir"), ((Map<?, ?>) ((WritableArray) map.get("availableDirs")).get(0)).get("path"));

        // Values are clamped into 1..8, so 0 becomes 1 and 12 becomes 8.
        module.setMaxConnections(0, new TestSupport.Result());
        assertEquals(1, DownloadManager.getInstance().getMaxConnections());
        module.setMaxConnections(12, new TestSupport.Result());
        assertEquals(8, DownloadManager.getInstance().getMaxConnections());

        File dir = new File(app.getCacheDir(), "chosen");
        module.setDownloadDir(dir.getPath(), new TestSupport.Result());
        // A name containing ../ is reduced to escape.mp4 inside the chosen directory, so the file
        // stays within it.
        downloaded("/file", "../escape.mp4");
        assertArrayEquals(body, read(new File(dir, "escape.mp4").getPath()));
    }

    @Test
    public void aNameWithNoFileIsRefused() {
        // A name that reduces to no file name throws from the start call and adds nothing to the
        // list.
        assertThrows(IllegalArgumentException.class, () -> start("/file", ".."));
        assertTrue(DownloadManager.getInstance().getDownloadList().isEmpty());
    }

    @Test
    public void saveToGalleryCopiesIntoMediaStore() throws Exception {
        // Registers the provider class under the MediaStore authority, so content resolver inserts
        // and reads reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File src = new File(app.getCacheDir(), "clip.mkv");
        Files.write(src.toPath(), body);

        TestSupport.Result result = new TestSupport.Result();
        module.saveToGallery(src.getPath(), "clip.mkv", result);

        assertEquals(true, result.value);
        // The test expects the copy as row 1 of the video table.
        Uri row = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            c.moveToFirst();
            // The .mkv extension maps to the Matroska type, the file goes under Movies/Selvalor,
            // and IS_PENDING is 0 once the copy has finished.
            assertEquals("video/x-matroska", c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
            assertEquals("Movies/Selvalor", c.getString(c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(row)) {
            assertArrayEquals(body, in.readAllBytes());
        }

        TestSupport.Result missing = new TestSupport.Result();
        // A missing source file rejects with ERR_NOT_FOUND instead of resolving.
        module.saveToGallery(new File(app.getCacheDir(), "none.mp4").getPath(), "none.mp4", missing);
        assertEquals("ERR_NOT_FOUND", missing.code);
    }

    @Test
    public void notificationsPauseResumeAndOpenThroughTheReceiver() throws Exception {
        String id = start("/file?slow", "note.mp4");
        awaitEvent("DownloadProgress", id);
        // Extra looper time lets the service's foreground notification catch up with the running
        // item.
        TestSupport.idle(10);

        Notification active = shadowOf(service).getLastForegroundNotification();
        assertTrue(active.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Title note.mp4"));
        // Two buttons for the first active item: pause first, cancel second.
        assertEquals(2, active.actions.length);
        Intent pause = shadowOf(active.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.selvalor.dl.CANCEL", shadowOf(active.actions[1].actionIntent).getSavedIntent().getAction());

        // The receiver is called directly with the saved intents, as the system would call it on a
        // tap.
        new DownloadReceiver().onReceive(app, pause);
        awaitEvent("DownloadPaused", id);
        new DownloadReceiver().onReceive(app, new Intent("com.selvalor.dl.RESUME").putExtra("id", id));
        awaitEvent("DownloadComplete", id);

        PendingIntent open = awaitNotification(id).contentIntent;
        new DownloadReceiver().onReceive(app, shadowOf(open).getSavedIntent());
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("file://" + item(id).filePath, new JSONObject(player.getStringExtra("data")).getString("videoUrl"));
    }

    @Test
    public void anHttpErrorIsReportedAndOffersResume() throws Exception {
        String id = start("/missing", "missing.mp4");

        // A 404 from the server surfaces as the error text HTTP 404, and tapping the error
        // notification resumes the same id.
        assertEquals("HTTP 404", awaitEvent("DownloadError", id).get("error"));
        assertEquals("ERROR", item(id).status);
        Intent resume = shadowOf(awaitNotification(id).contentIntent).getSavedIntent();
        assertEquals("com.selvalor.dl.RESUME", resume.getAction());
        assertEquals(id, resume.getStringExtra("id"));

        // CANCEL through the receiver also removes a failed item from the list.
        new DownloadReceiver().onReceive(app, new Intent("com.selvalor.dl.CANCEL").putExtra("id", id));
        assertTrue(DownloadManager.getInstance().getDownloadList().isEmpty());
    }
}
