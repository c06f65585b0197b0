/*
 * Wraps NotificationManager for a single downloads channel, which the constructor registers at low
 * importance. buildNotification produces a fresh summary of all active items on each call, for the
 * service to show. The completion and error methods post separate auto-cancelling notifications
 * keyed by the hash of the item id, so a later notice for the same id replaces an earlier one.
 * Every tap target is a PendingIntent broadcast to DownloadReceiver that carries an action name
 * and one string extra.
 */
package downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selvalor.downloader.DownloadReceiver;

import java.util.List;

/**
 * Builds DownloadService's foreground notification and posts one for each finished or failed
 * download. Their buttons are broadcasts that DownloadReceiver handles.
 */
public class DownloadNotifier {

    private static final String CHANNEL_ID = "downloads";

    private final Context context;
    private final NotificationManager manager;

    public DownloadNotifier(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not fail, so every new notifier can make
        // this call.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "دانلودها", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * One line per active download (title and percent); pause and cancel act on the first one.
     */
    public Notification buildNotification(List<DownloadItem> active) {
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (DownloadItem item : active) style.addLine(line(item));

        // setOnlyAlertOnce keeps rebuilds of the shown notification silent, and setOngoing keeps
        // the user from swiping it away.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("در حال دانلود")
                .setStyle(style)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // With no active items the notification has only its title and an empty inbox, with no
        // progress bar and no buttons.
        if (!active.isEmpty()) {
            DownloadItem first = active.get(0);
            builder.setContentText(line(first));
            // The bar is indeterminate while the length is unknown, so a totalBytes of 0 shows
            // motion instead of a stuck 0%.
            builder.setProgress(100, first.progress(), first.totalBytes <= 0);
            builder.addAction(action("توقف", "com.selvalor.dl.PAUSE", first.id));
            builder.addAction(action("لغو", "com.selvalor.dl.CANCEL", first.id));
        }
        return builder.build();
    }

    /**
     * A tap opens the file in the player.
     */
    public void onDownloadComplete(DownloadItem item) {
        // Uses the same id hash as onDownloadError, so a success replaces an earlier error notice
        // for the same item.
        manager.notify(item.id.hashCode(), new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("دانلود کامل شد")
                .setContentText(item.title)
                .setContentIntent(broadcast("com.selvalor.dl.OPEN", "filePath", item.filePath))
                .setAutoCancel(true)
                .build());
    }

    /**
     * A tap, or its button, resumes the download.
     */
    public void onDownloadError(DownloadItem item) {
        // The same PendingIntent would be returned for the button below, because the action and id
        // match.
        PendingIntent resume = broadcast("com.selvalor.dl.RESUME", "id", item.id);
        manager.notify(item.id.hashCode(), new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("خطا در دانلود")
                .setContentText(item.title)
                .setContentIntent(resume)
                .addAction(action("ادامه", "com.selvalor.dl.RESUME", item.id))
                .setAutoCancel(true)
                .build());
    }

    private static String line(DownloadItem item) {
        return item.title + " — " + item.progress() + "%";
    }

    private Notification.Action action(String label, String action, String id) {
        // The button has no icon and carries only its label and broadcast.
        return new Notification.Action.Builder(null, label, broadcast(action, "id", id)).build();
    }

    private PendingIntent broadcast(String action, String key, String value) {
        Intent intent = new Intent(context, DownloadReceiver.class)
                .setAction(action)
                .putExtra(key, value);
        // The request code mixes the action and the value, so each action and item pair gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT makes a reused pair take the new extras, and
        // FLAG_IMMUTABLE keeps the sender from filling in the intent.
        return PendingIntent.getBroadcast(context, (action + value).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
