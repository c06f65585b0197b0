/*
 * Downloads one URL to one file on its own thread, either as 1 to 8 parallel HTTP Range requests
 * or, when the size is unknown, as one plain stream. start or resume launches runDownload, which
 * sizes the file with a HEAD request, splits it into equal chunks, preallocates it and hands each
 * unfinished chunk to a thread pool. A monitor thread reports progress and speed every 800 ms
 * until all chunks end. pause and cancel set flags that the read loops check and cancel the open
 * calls. Per-chunk byte counts are exposed through getChunkProgress so that a later task can
 * resume from them.
 */
package com.selvalor.downloader;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadTask {

    private static final int BUFFER_SIZE = 16384;

    private final String id;
    private final String url;
    private final String filePath;
    private final OkHttpClient client;
    /**
     * Number of byte ranges, clamped to 1–8 because chunkStarts and chunkDownloaded have eight
     * slots.
     */
    final int chunkCount;

    /**
     * Written by caller threads and read inside worker read loops, hence volatile.
     */
    volatile boolean paused    = false;
    volatile boolean cancelled = false;

    /**
     * Zero means not yet known; fetchContentLength may set -1, which sends runDownload to
     * downloadSingle.
     */
    long totalSize = 0;
    /**
     * Running total across all chunk threads, atomic because they add to it concurrently.
     */
    final AtomicLong downloadedBytes = new AtomicLong(0);
    /**
     * Offset where each chunk begins; the chunk's next byte is chunkStarts[i] +
     * chunkDownloaded[i].
     */
    final long[] chunkStarts     = new long[8];
    final long[] chunkDownloaded = new long[8];

    /**
     * Sampling point for updateSpeed: time and total at the previous speed calculation.
     */
    private long lastSpeedTime = 0;
    private long lastDownloaded = 0;
    long speed          = 0;

    private TaskCallback callback;
    private ExecutorService executor;

    // لیست تماس‌های فعال — برای cancel کردن موقع pause/stop
    private final List<Call> calls = new CopyOnWriteArrayList<>();

    public DownloadTask(String id, String url, String filePath, OkHttpClient client, int chunkCount) {
        this.id         = id;
        this.url        = url;
        this.filePath   = filePath;
        this.client     = client;
        this.chunkCount = Math.max(1, Math.min(chunkCount, 8));
    }

    // ─────────────────────────────────────────────────────────
    //  CANCEL ALL CALLS
    // ─────────────────────────────────────────────────────────

    private void cancelCalls() {
        // Cancelling an OkHttp call makes its blocked execute or body read throw IOException,
        // which ends a read loop even while it waits for data.
        for (Call call : calls) {
            try { call.cancel(); } catch (Exception ignored) {}
        }
        calls.clear();
    }

    // ─────────────────────────────────────────────────────────
    //  DOWNLOAD RANGE (فرآیند اصلی هر thread)
    // ─────────────────────────────────────────────────────────

    private void downloadRange(int chunkIndex, long start, long end) throws IOException {
        // Asks for bytes start through end inclusive, as HTTP Range defines them.
        Request req = new Request.Builder()
                .url(url)
                .header("Range", "bytes=" + start + "-" + end)
                .build();

        Call call = client.newCall(req);
        calls.add(call);
        // Each chunk opens its own RandomAccessFile on the shared file and seeks to its own
        // offset, so chunks write in parallel to separate regions.
        try (Response resp = call.execute();
             RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {

            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            // A server that ignores Range answers 200 with the whole body, which fits only a
            // request for the whole file.
            if (resp.code() != 206 && (start != 0 || end != totalSize - 1))
                throw new IOException("HTTP " + resp.code() + ": Range not supported");

            InputStream is = resp.body().byteStream();
            raf.seek(start);

            byte[] buf = new byte[BUFFER_SIZE];
            int readBytes;

            while ((readBytes = is.read(buf)) != -1) {
                // The buffer just read is dropped on pause, so chunkDownloaded counts only written
                // bytes and a resume fetches again from there.
                if (cancelled || paused) break;

                raf.write(buf, 0, readBytes);
                // Each slot is written only by the thread of its own chunk.
                chunkDownloaded[chunkIndex] += readBytes;
                downloadedBytes.addAndGet(readBytes);
            }
        } finally {
            calls.remove(call);
        }
    }

    // ─────────────────────────────────────────────────────────
    //  MULTI-CHUNK DOWNLOAD
    // ─────────────────────────────────────────────────────────

    private void downloadInChunks() throws InterruptedException {

        // One thread per chunk. The latch counts down once per chunk, when its thread ends or at
        // once when the chunk is already complete.
        executor = Executors.newFixedThreadPool(chunkCount);
        CountDownLatch latch = new CountDownLatch(chunkCount);

        boolean[] hasError = new boolean[chunkCount];
        // Example: 1000 bytes over 3 chunks gives 333, so the chunks cover 0–332, 333–665, and the
        // last takes the remainder, 666–999.
        long baseChunkSize = totalSize / chunkCount;

        lastSpeedTime  = System.currentTimeMillis();
        lastDownloaded = downloadedBytes.get();

        for (int i = 0; i < chunkCount; i++) {
            long start   = chunkStarts[i];
            long alreadyDownloaded = chunkDownloaded[i];
            long actualStart = start + alreadyDownloaded;

            long end;

            if (i == chunkCount - 1) {
                end = totalSize - 1;
            } else {
                end = start + baseChunkSize - 1;
            }

            // A chunk whose saved progress already reaches its end needs no request.
            if (actualStart > end) {
                latch.countDown();
                continue;
            }

            int finalI = i;
            Runnable task =
                    () -> downloadChunk(finalI, actualStart, end, hasError, latch);

            executor.submit(task);
        }

        Thread monitor = new Thread(() -> monitorProgress(latch));
        monitor.setDaemon(true);
        monitor.start();

        // Blocks this download thread until every chunk has finished, failed or been skipped.
        latch.await();
        monitor.interrupt();

        executor.shutdown();
        executor.awaitTermination(2, TimeUnit.SECONDS);

        // A cancelled run reports nothing. Pause is checked before chunk errors, and downloadChunk
        // does not record failures once paused is set.
        if (cancelled) return;

        if (paused) {
            if (callback != null) callback.onPaused();
            return;
        }

        for (boolean e : hasError)
            if (e) {
                if (callback != null) callback.onError("خطا در دانلود");
                return;
            }

        if (callback != null) callback.onComplete();

    }

    // ─────────────────────────────────────────────────────────
    //  SINGLE STREAM DOWNLOAD (با try-with-resources)
    // ─────────────────────────────────────────────────────────

    private void downloadSingle() throws IOException {
        // No Range header: the whole body is written from byte zero, replacing any earlier content
        // of the file.
        Request req = new Request.Builder().url(url).build();

        Call call = client.newCall(req);
        calls.add(call);
        try (Response resp = call.execute()) {

            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());

            // contentLength is -1 when the server sends no length, so the progress reports carry
            // -1 as the total.
            totalSize = resp.body().contentLength();
            File file = new File(filePath);
            file.getParentFile().mkdirs();

            InputStream is = resp.body().byteStream();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int readBytes;

                lastSpeedTime = System.currentTimeMillis();
                while ((readBytes = is.read(buf)) != -1) {
                    if (cancelled || paused) break;
                    fos.write(buf, 0, readBytes);
                    downloadedBytes.addAndGet(readBytes);
                    // Progress is reported on every buffer here, while chunked mode reports from
                    // the monitor thread.
                    updateSpeed();
                    if (callback != null)
                        callback.onProgress(downloadedBytes.get(), totalSize, speed);
                }
            }
        } finally {
            calls.remove(call);
        }

        if (!cancelled && !paused && callback != null) callback.onComplete();
        if (paused && callback != null) callback.onPaused();

    }

    // ─────────────────────────────────────────────────────────
    //  HELPERS
    // ─────────────────────────────────────────────────────────

    private long fetchContentLength() {
        // HEAD request; a failure or a missing header gives -1, meaning unknown.
        Request req = new Request.Builder().url(url).head().build();
        try (Response resp = client.newCall(req).execute()) {
            String cl = resp.header("Content-Length");
            if (cl != null) return Long.parseLong(cl);
        } catch (Exception ignored) { }
        return -1;
    }

    private void downloadChunk(int chunkIndex, long start, long end,
                               boolean[] hasError, CountDownLatch latch) {
        try {
            downloadRange(chunkIndex, start, end);
        } catch (Exception e) {
            // اگه pause/cancel شده ارور نده
            if (!cancelled && !paused) {
                Log.e("DownloadTask", "chunk " + chunkIndex + " error: " + e.getMessage());
                // Each chunk writes only its own slot, and downloadInChunks reads the array after
                // latch.await, so no lock is needed.
                hasError[chunkIndex] = true;
            }
        } finally {
            latch.countDown();
        }
    }

    private void monitorProgress(CountDownLatch latch) {
        // Stops when paused or cancelled, when all chunks are done, or when downloadInChunks
        // interrupts it.
        while (!cancelled && !paused && latch.getCount() > 0) {
            try {
                Thread.sleep(800);
            } catch (InterruptedException e) {
                break;
            }
            updateSpeed();
            if (callback != null)
                callback.onProgress(downloadedBytes.get(), totalSize, speed);
        }
    }

    private void preallocateFile() throws IOException {
        File file = new File(filePath);
        file.getParentFile().mkdirs();

        // Setting the full length up front lets each chunk seek to its offset and write there.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(totalSize);
        raf.close();
    }

    private void runDownload() {
        try {
            // A resume passes the saved total, so the HEAD request is skipped; a first start has
            // zero and asks the server.
            if (totalSize == 0) {
                totalSize = fetchContentLength();
            }

            // Only a run with no downloaded bytes computes offsets and preallocates. A resume has
            // its offsets set in resume and keeps the existing file.
            if (totalSize > 0 && downloadedBytes.get() == 0) {
                long baseChunkSize = totalSize / chunkCount;

                for (int i = 0; i < chunkCount; i++) {
                    // Equal slices of baseChunkSize; downloadInChunks extends the last chunk to
                    // the end of the file.
                    chunkStarts[i] = i * baseChunkSize;
                }

                preallocateFile();
            }

            // A size of zero or -1 falls back to a single stream without Range.
            if (totalSize > 0) {
                downloadInChunks();
            } else {
                downloadSingle();
            }

        } catch (Exception e) {
            // Errors after a cancel are not reported; a pause that broke the read reports the pause.
            if (!cancelled && paused && callback != null)
                callback.onPaused();
            else if (!cancelled && callback != null)
                callback.onError(e.getMessage());
        }
    }

    private void updateSpeed() {
        long now  = System.currentTimeMillis();
        long diff = now - lastSpeedTime;
        if (diff >= 1000) {
            long current = downloadedBytes.get();
            // Example: 2,500,000 new bytes over 1250 ms gives 2,000,000 bytes per second; calls
            // less than a second apart keep the previous speed.
            speed          = (current - lastDownloaded) * 1000 / diff;
            lastDownloaded = current;
            lastSpeedTime  = now;
        }
    }

    // ─────────────────────────────────────────────────────────
    //  PUBLIC API
    // ─────────────────────────────────────────────────────────

    public void cancel() {
        // Unlike pause, this deletes the partial file, so the task cannot be resumed.
        cancelled = true;
        cancelCalls();                               // قطع فوری HTTP
        if (executor != null) executor.shutdownNow();
        new File(filePath).delete();
    }

    public long[] getChunkProgress() {
        // Returns a copy, so the caller's saved array does not change with later writes.
        return chunkDownloaded.clone();
    }

    public void pause() {
        paused = true;
        cancelCalls();                               // قطع فوری HTTP
    }

    /**
     * Restores per-chunk counts from a saved array, which must hold at least chunkCount entries,
     * and restores the total. Offsets are recomputed with the same equal split that runDownload
     * uses, so chunkCount must match the one the progress was saved with.
     */
    public void resume(long[] chunkProgress, long total) {

        cancelled = false;
        paused = false;

        this.totalSize = total;
        long baseChunkSize = totalSize / chunkCount;

        long resumedBytes = 0;
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = i * baseChunkSize; // شروع واقعی هر chunk

            chunkDownloaded[i] = chunkProgress[i]; // فقط داده واقعی
            resumedBytes += chunkProgress[i];
        }

        // The total is the sum of the chunk counts, so runDownload sees a non-zero value and keeps
        // the file.
        downloadedBytes.set(resumedBytes);

        new Thread(this::runDownload, "DL-" + id).start();
    }

    public void setCallback(TaskCallback cb) { this.callback = cb; }

    /**
     * Clears both flags and runs runDownload on a new thread named after the id.
     */
    public void start() {
        cancelled = false;
        paused    = false;
        new Thread(this::runDownload, "DL-" + id).start();
    }

    // ─────────────────────────────────────────────────────────
    //  CALLBACK INTERFACE
    // ─────────────────────────────────────────────────────────

    public interface TaskCallback {
        /**
         * speedBps is bytes per second from updateSpeed; total is -1 or 0 when the size is
         * unknown.
         */
        void onProgress(long downloaded, long total, long speedBps);
        void onComplete();
        void onError(String message);
        void onPaused();
    }
}
