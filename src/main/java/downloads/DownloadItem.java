/*
 * Holds one download's metadata and progress in public fields and converts it to and from the
 * JSONObject form that is persisted. toJson writes every field, including the eight chunk counters
 * as an array. fromJson reads them back. It requires id, url, filePath and status, and falls back
 * to null or 0 for every other field.
 */
package downloads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download as DownloadManager keeps it in memory and in SharedPreferences.
 */
public class DownloadItem {

    public String id;
    public String url;
    public String fileName;
    public String filePath;
    public String title;
    public String thumbnail;
    public String episodeLabel;
    public String quality;
    /**
     * Compared as strings; the tests use values such as PAUSED, ERROR and COMPLETED.
     */
    public String status;
    public String error;

    public long totalBytes;
    public long downloadedBytes;
    public long speed;
    public long createdAt;

    /**
     * Bytes saved per chunk, eight slots as DownloadTask keeps them. resume reads them back.
     */
    public long[] chunkProgress = new long[8];

    /**
     * The chunk count that chunkProgress was recorded with, or 0 when none was saved.
     */
    public int chunkCount;

    /**
     * Percent of the total, or 0 while the total is unknown.
     */
    public int progress() {
        // Integer division truncates, so 511 of 1000 bytes gives 51; a total of 0 gives 0 instead
        // of dividing by zero.
        return totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("url", url);
        o.put("fileName", fileName);
        o.put("filePath", filePath);
        o.put("title", title);
        o.put("thumbnail", thumbnail);
        o.put("episodeLabel", episodeLabel);
        o.put("quality", quality);
        o.put("status", status);
        o.put("error", error);
        o.put("totalBytes", totalBytes);
        o.put("downloadedBytes", downloadedBytes);
        o.put("speed", speed);
        o.put("createdAt", createdAt);
        JSONArray chunks = new JSONArray();
        for (long c : chunkProgress) chunks.put(c);
        o.put("chunkProgress", chunks);
        o.put("chunkCount", chunkCount);
        return o;
    }

    public static DownloadItem fromJson(JSONObject o) throws JSONException {
        DownloadItem item = new DownloadItem();
        item.id = o.getString("id");
        item.url = o.getString("url");
        // toJson's put with a null value leaves the key out, and optString with a null fallback
        // turns that missing key back into null.
        item.fileName = o.optString("fileName", null);
        item.filePath = o.getString("filePath");
        item.title = o.optString("title", null);
        item.thumbnail = o.optString("thumbnail", null);
        item.episodeLabel = o.optString("episodeLabel", null);
        item.quality = o.optString("quality", null);
        item.status = o.getString("status");
        item.error = o.optString("error", null);
        // Missing numeric keys read as 0, so a record without them loads with no progress and no
        // known length.
        item.totalBytes = o.optLong("totalBytes");
        item.downloadedBytes = o.optLong("downloadedBytes");
        item.speed = o.optLong("speed");
        item.createdAt = o.optLong("createdAt");
        item.chunkCount = o.optInt("chunkCount");
        JSONArray chunks = o.optJSONArray("chunkProgress");
        // Copies at most eight values and stops early on a shorter or absent array, leaving the
        // remaining slots at 0; any entries past the eighth are ignored.
        for (int i = 0; chunks != null && i < chunks.length() && i < item.chunkProgress.length; i++) {
            item.chunkProgress[i] = chunks.getLong(i);
        }
        return item;
    }
}
