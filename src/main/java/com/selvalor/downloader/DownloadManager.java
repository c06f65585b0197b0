/*
 * Keeps the app-wide list of downloads, saves it as a JSON array in shared preferences, and
 * starts, pauses, resumes and removes one DownloadTask per item. init must run before the other
 * calls, because it sets the preferences, the target folder and the connection limit, and it
 * reloads the saved items. enqueue and resumeDownload each build a task, attach a callback from
 * createTaskCallback and register the task in tasks. That callback copies the task's byte counts
 * and chunk progress into the item, saves the whole list and forwards each event to every
 * registered listener. items and tasks share the same string id as key.
 */
package com.selvalor.downloader;

import okhttp3.OkHttpClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import downloads.DownloadItem;

public class DownloadManager {

    /**
     * Single shared manager, created lazily by getInstance; its state lives as long as the
     * process.
     */
    private static DownloadManager instance;

    /**
     * Items by id in insertion order, so the saved JSON array and getDownloadList keep the order
     * in which downloads were loaded or enqueued.
     */
    private final Map<String, DownloadItem> items = new LinkedHashMap<>();
    /**
     * Holds only downloads with a task object: an entry is added when a task starts and dropped on
     * completion, error or removal, but kept on pause.
     */
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<>();
    private final List<DownloadListener> listeners = new ArrayList<>();
    private final OkHttpClient client;

    private Context context;
    private String downloadDir;
    /**
     * Chunk count for new downloads, kept between 1 and 8 by setMaxConnections, matching the
     * eight-slot chunk arrays in DownloadTask.
     */
    private int maxConnections = 8;
    private SharedPreferences prefs;

    private DownloadManager() {
        // One client is shared by all tasks. A read timeout of zero disables the read limit so
        // long streams are not cut off, while connecting may take at most 30 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Joins the name to downloadDir and accepts it only if its canonical form stays under that
     * folder; otherwise it retries with just the last path element. Example: '../x.mp4' resolves
     * outside, then falls back to 'x.mp4' under downloadDir; an empty last element, or one that
     * still escapes such as '..', throws IllegalArgumentException, which enqueue passes to its
     * caller.
     */
    private String resolveDownloadPath(String filename) {
        String path = downloadDir + File.separator + filename;
        if (isInsideDownloadDir(path)) return path;
        String name = new File(filename).getName();
        path = downloadDir + File.separator + name;
        if (!name.isEmpty() && isInsideDownloadDir(path)) return path;
        throw new IllegalArgumentException("Invalid file name: " + filename);
    }

    private boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(downloadDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator stops a sibling such as 'downloads2' from matching the
            // prefix 'downloads'. The folder itself also fails, since its canonical path lacks the
            // trailing separator.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside.
            return false;
        }
    }

    private static String defaultDownloadDir(Context ctx) {
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Falls back to internal storage when external app storage is not available.
        if (dir == null) dir = new File(ctx.getFilesDir(), "downloads");
        return dir.getAbsolutePath();
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /**
     * Returns label and absolute-path pairs: the app-specific folder, with the same fallback as
     * defaultDownloadDir, and then the public Downloads folder when one is returned.
     */
    public static String[][] getStorageRoots(Context ctx) {
        List<String[]> out = new ArrayList<>();

        File app = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (app == null) app = new File(ctx.getFilesDir(), "downloads");
        out.add(new String[]{"حافظه اپ (پیش‌فرض)", app.getAbsolutePath()});

        File pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (pub != null) out.add(new String[]{"پوشه دانلودها", pub.getAbsolutePath()});

        return out.toArray(new String[0][0]);
    }

    /**
     * Rebuilds items from the JSON saved under 'downloads'. A parse failure stops loading silently
     * and keeps the entries read before it.
     */
    private void loadItems() {
        try {
            String json = prefs.getString("downloads", "[]");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                DownloadItem item = DownloadItem.fromJson(arr.getJSONObject(i));
                // بعد از اجرای دوباره، دانلودهای نیمه‌تمام به حالت مکث برمی‌گردند
                if (item.status.equals("DOWNLOADING")) item.status = "PAUSED";
                items.put(item.id, item);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the bridge from one task's events, keyed by id, back into items, prefs and listeners.
     * Each handler returns early if the item was removed in the meantime. The handlers run on the
     * task's download, worker and monitor threads, not on the caller's thread.
     */
    private DownloadTask.TaskCallback createTaskCallback(final String id) {
        return new DownloadTask.TaskCallback() {

            @Override
            public void onProgress(long downloaded, long total, long speed) {
                DownloadItem item = items.get(id);
                if (item == null) return;
                item.downloadedBytes = downloaded;
                item.totalBytes = total;
                item.speed = speed;
                // Every progress tick rewrites the whole list, so the last byte counts survive a
                // restart.
                saveItems();
                // Listeners are iterated over a copy so that a listener can add or remove
                // listeners during the call.
                for (DownloadListener l : new ArrayList<>(listeners))
                    l.onProgress(id, downloaded, total, speed);
            }

            @Override
            public void onComplete() {
                DownloadItem item = items.get(id);
                if (item == null) return;
                item.status = "COMPLETED";
                DownloadTask task = tasks.get(id);
                // The task's size replaces the item's, because downloadSingle learns the size only
                // from the response.
                if (task != null) item.totalBytes = task.totalSize;
                item.downloadedBytes = item.totalBytes;
                item.speed = 0;
                tasks.remove(id);
                saveItems();
                for (DownloadListener l : new ArrayList<>(listeners))
                    l.onComplete(id, item.filePath);
            }

            @Override
            public void onError(String msg) {
                // Removed from tasks first so that resumeDownload can attach a new task. The
                // failed task's chunk state is copied so that each chunk restarts where it
                // stopped.
                DownloadTask task = tasks.remove(id);
                DownloadItem item = items.get(id);
                if (item == null) return;
                item.status = "ERROR";
                item.error = msg;
                item.speed = 0;
                if (task != null) {
                    item.chunkProgress = task.getChunkProgress();
                    item.chunkCount = task.chunkCount;
                    item.downloadedBytes = task.downloadedBytes.get();
                    item.totalBytes = task.totalSize;
                }
                saveItems();
                for (DownloadListener l : new ArrayList<>(listeners))
                    l.onError(id, msg);
            }

            @Override
            public void onPaused() {
                // Unlike on error, the paused task stays in tasks; resumeDownload later replaces
                // it with a new one.
                DownloadTask task = tasks.get(id);
                DownloadItem item = items.get(id);
                if (item == null) return;
                item.status = "PAUSED";
                item.speed = 0;
                if (task != null) {
                    item.chunkProgress = task.getChunkProgress();
                    item.chunkCount = task.chunkCount;
                    item.downloadedBytes = task.downloadedBytes.get();
                    item.totalBytes = task.totalSize;
                }
                saveItems();
                for (DownloadListener l : new ArrayList<>(listeners))
                    l.onPaused(id);
            }
        };
    }

    private void notifyListChanged() {
        for (DownloadListener l : new ArrayList<>(listeners))
            l.onListChanged();
    }

    private void saveItems() {
        try {
            JSONArray arr = new JSONArray();
            for (DownloadItem item : items.values()) arr.put(item.toJson());
            prefs.edit().putString("downloads", arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public void addListener(DownloadListener l) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(l)) listeners.add(l);
    }

    // ─────────────────────────────────────────────────────────
    //  PUBLIC API
    // ─────────────────────────────────────────────────────────

    public void removeDownload(String id) {
        // Cancelling a task also deletes its partial file, while an item with no task keeps its
        // file; removeAndDeleteFile deletes that file too.
        DownloadTask task = tasks.remove(id);
        if (task != null) task.cancel();
        items.remove(id);
        saveItems();
        notifyListChanged();
    }

    public List<DownloadItem> getDownloadList() {
        return new ArrayList<>(items.values());
    }

    public String getDownloadDir() { return downloadDir; }

    public DownloadItem getItem(String id) { return items.get(id); }

    public int getMaxConnections() { return maxConnections; }

    public void init(Context context) {
        // Later calls return at once, so the folder and the limit come only from the first init.
        if (prefs != null) return; // فقط یک بار

        // Keeps the application context rather than the given one, because the singleton outlives
        // any single screen.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("DownloadStore", Context.MODE_PRIVATE);

        String savedDir = prefs.getString("downloadDir", null);
        downloadDir = savedDir != null ? savedDir : defaultDownloadDir(this.context);

        maxConnections = prefs.getInt("maxConnections", 8);

        // Creates the target folder so that new files can be written into it.
        new File(downloadDir).mkdirs();
        loadItems();
    }

    public void pauseDownload(String id) {
        DownloadTask task = tasks.get(id);
        if (task != null) task.pause();
        // ذخیره progress توی onPaused callback انجام میشه
    }

    public void deleteDownload(String id) { removeDownload(id); }

    public void removeListener(DownloadListener l) { listeners.remove(l); }

    public void removeAndDeleteFile(String id) {
        // Read before removeDownload drops the item, so its file path is still known.
        DownloadItem item = items.get(id);
        removeDownload(id);
        if (item != null) new File(item.filePath).delete();
    }

    public void resumeDownload(String id) {
        DownloadItem item = items.get(id);
        if (item == null) return;
        // Only paused or failed downloads restart; on a running or completed item this does
        // nothing.
        if (!item.status.equals("PAUSED") && !item.status.equals("ERROR")) return;

        item.status = "DOWNLOADING";
        saveItems();

        // A new task is built on every resume. It splits the file as the saved chunkProgress was
        // recorded; maxConnections applies only when no split was saved.
        DownloadTask task = new DownloadTask(id, item.url, item.filePath, client,
                item.chunkCount > 0 ? item.chunkCount : maxConnections);
        // The callback is set before resume starts the thread, so no early event is lost.
        task.setCallback(createTaskCallback(id));
        tasks.put(id, task);

        // شروع resume با chunk progress ذخیره شده
        task.resume(item.chunkProgress, item.totalBytes);
    }

    /**
     * Affects only later enqueue calls; existing items keep their stored filePath.
     */
    public void setDownloadDir(String dir) {
        downloadDir = dir;
        new File(dir).mkdirs();
        prefs.edit().putString("downloadDir", dir).apply();
    }

    public void setMaxConnections(int max) {
        // Example: 12 becomes 8 and 0 becomes 1.
        maxConnections = Math.max(1, Math.min(max, 8));
        prefs.edit().putInt("maxConnections", maxConnections).apply();
    }

    public String enqueue(String url, String filename, String title,
                          String thumbnail, String episodeLabel, String quality) {

        String id = UUID.randomUUID().toString();
        String path = resolveDownloadPath(filename);

        DownloadItem item = new DownloadItem();
        item.id = id;
        item.url = url;
        item.fileName = filename;
        item.filePath = path;
        item.title = title;
        item.thumbnail    = thumbnail    != null ? thumbnail    : "";
        item.episodeLabel = episodeLabel != null ? episodeLabel : "";
        item.quality      = quality      != null ? quality      : "";
        // Stored as downloading and announced before the task starts, so listeners see the item
        // before its first progress event.
        item.status = "DOWNLOADING";
        item.downloadedBytes = 0;
        item.totalBytes = 0;
        item.createdAt = System.currentTimeMillis();

        items.put(id, item);
        saveItems();
        notifyListChanged();

        // The new task uses maxConnections as its chunkCount, and that split is saved into the
        // item on pause or error for later resumes.
        DownloadTask task = new DownloadTask(id, url, path, client, maxConnections);
        task.setCallback(createTaskCallback(id));
        tasks.put(id, task);
        // Returns at once; the transfer runs on its own thread and reports through the callback.
        task.start();

        return id;
    }

    /**
     * Observer callbacks; all except onListChanged arrive on download threads.
     */
    public interface DownloadListener {
        void onProgress(String id, long downloaded, long total, long speed);
        void onComplete(String id, String filePath);
        void onError(String id, String error);
        void onPaused(String id);
        void onListChanged();
    }
}
