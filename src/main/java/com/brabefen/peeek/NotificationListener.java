/*
 * Intercepts each notification that one target package posts, cancels it, and reposts a rebuilt
 * copy under this class's own ids. A titled notification is merged, by a hash of its title and
 * icons, into one text notification whose lines pile up in a ring buffer and can be paged. A
 * picture found in the source extras becomes a companion notification at the next id, and a
 * titleless notification becomes the group summary at id 1. Static sparse maps keyed by these ids
 * hold the buffers, page offsets, pictures, saved builders and source actions:
 * onNotificationPosted fills them, turnPage reads them and dismissNotification clears them.
 * onListenerConnected must run first, because it sets the manager and, on Android O and later, the
 * channel cache.
 */
package com.brabefen.peeek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class NotificationListener extends NotificationListenerService {
    /**
     * Public flag set in onListenerConnected and cleared in onListenerDisconnected and onDestroy.
     */
    public static boolean connected = false;

    // Define what packages will be handled here
    public static String targetPackage = "IiYkQSQDCDtcWxBKAhg=";

    /**
     * These mirror the preferences read by loadPreferences, and the defaults here hold until the
     * listener connects. linesPerPage is never loaded, so every page is nine lines.
     */
    private static boolean showTimestamp = true;
    private static boolean showSeconds = false;
    private static boolean showPictures = true;
    private static boolean scrollable = true;
    /**
     * Sets the array size of each TextPages when it is created, so a new value from
     * loadPreferences only affects buffers created after it.
     */
    private static int maxHistory = 200;
    private static int linesPerPage = 9;

    /**
     * Maps a channel key to its channel and creation time. It stays null below Android O, and
     * removeStaleChannels relies on that.
     */
    private static HashMap<String, ChannelEntry> channelCache;
    /**
     * Assigned in onListenerConnected. Every static method here that posts or cancels uses it, so
     * none of them may run before the listener connects.
     */
    private static NotificationManager notificationManager;

    /**
     * Holds the notifications found at connect time only while they are replayed, and is then
     * cleared.
     */
    private static LinkedList<StatusBarNotification> pendingNotifications = new LinkedList<>();

    // Saves all text until notification expires
    // Only for texts
    private static SparseArray<TextPages> textBuffers = new SparseArray<>();
    public static String encodedTag3 = "NSA9Ayo9BTVBKhZODxc=";
    public static String encodedTagD = "NSwxGxAEDChsBwFbAgo=";

    public static String replyKey = "JDE9HS49BzNBEAdfMQEEBzpL";

    // Key of the extras bundle that holds the pages
    public static String pagesBundleKey = "ICctHSALB3REEAVZDxENEnh3ChIWHh8LBXk8";

    // sub-Notifications are Notifications that include photos
    // This term is used throughout the code so there may be some confusions... sorry!
    // But basically, notifications will be divided to two different ones
    // One will do scrollable features
    // Other will use BigPictureStyles
    public static SparseBooleanArray subNotifications = new SparseBooleanArray();

    /**
     * Saved so turnPage can restyle and repost without the source notification. Text builders sit
     * at the hashed id and picture builders at that id plus one.
     */
    private static SparseArray<Notification.Builder> builders = new SparseArray<>();
    /**
     * Counts pages back from the newest for each text notification. 1 is the newest page, and it
     * is set to 1 on the first post.
     */
    private static SparseIntArray pageOffsets = new SparseIntArray();

    /**
     * Cropped pictures for each picture notification, in arrival order; pictureIndex holds the
     * 0-based position now shown.
     */
    private static SparseArray<ArrayList<Bitmap>> pictures = new SparseArray<>();
    private static SparseIntArray pictureIndex = new SparseIntArray();

    /**
     * Ring buffer of formatted lines for one merged notification. lock guards lines and writeIndex
     * together.
     */
    class TextPages {
        final Object lock = new Object();

        String[] lines = new String[maxHistory];
        int writeIndex = 0;

        /**
         * Scans the whole array, so once the buffer has wrapped it returns lines.length. It takes
         * no lock itself.
         */
        int countLines() {
            int cnt = 0;
            for (String line : lines)
                if (line != null)
                    cnt++;

            return cnt;
        }

        /**
         * Returns up to linesPerPage lines joined by newlines, starting pageNum pages before
         * writeIndex. With 20 lines written from slot 0, page 1 shows slots 11 to 19 and page 2
         * shows slots 2 to 10.
         */
        String getPage(int pageNum) {
            StringBuilder result = new StringBuilder();
            synchronized (lock) {
                // A buffer that holds no line, only notifications without text, has no page.
                if (countLines() == 0)
                    return "";
                // Pages count back from the newest line. Page 1 starts linesPerPage slots before
                // writeIndex, and the step back is capped at the buffer's length, so a page past
                // the oldest line starts at the oldest surviving slot. With 200 slots, linesPerPage
                // 9, writeIndex 5 and page 1, start is -4, which wraps to 196.
                int start = writeIndex - ((linesPerPage * pageNum > lines.length)
                        ? lines.length : (linesPerPage * pageNum));
                // Slots never written are null, so start moves forward to the first filled slot.
                // This loop only ends if some slot holds a line, which the check above ensures.
                while (true) {
                    while (start < 0)
                        start += lines.length;
                    while (start >= lines.length)
                        start %= lines.length;
                    if (lines[start] != null)
                        break;
                    else
                        start++;
                }

                // Walks linesPerPage slots, wrapping by modulo, and skips empty ones, so a buffer
                // with fewer lines than a page gives a shorter page.
                for (int i = start; i != (start + linesPerPage) % lines.length;
                     i++, i %= lines.length) {
                    if (lines[i] != null) {
                        result.append(lines[i]);
                        result.append('\n');
                    }
                }

                // Remove last linefeed
                result.deleteCharAt(result.length() - 1);
            }

            return result.toString();
        }

        /**
         * Overwrites the oldest line once full; writeIndex stays in [0, lines.length) and points
         * at the next slot to write.
         */
        void addLine(String line) {
            synchronized (lock) {
                lines[writeIndex++] = line;
                writeIndex %= lines.length;
            }
        }

    }

    // Saves the actions of the original notification
    // Use key as the ID of the notification
    public  static SparseArray<Notification.Action[]> originalActions = new SparseArray<>();

    /**
     * Number of titled notifications now posted, text and picture alike; the summary at id 1 is
     * never counted. postNotification raises it and dismissNotification lowers it, both under
     * countLock.
     */
    private static int activeCount = 0;
    private static final Object countLock = new Object();

    // Held while a removed notification is being dismissed
    public static final Object dismissLock = new Object();

    /**
     * lastUsed is written only when an entry is created, so removeStaleChannels drops an entry
     * thirty minutes after creation whether or not it was reused.
     */
    class ChannelEntry {
        NotificationChannel channel;
        long lastUsed;
    }

    /**
     * Turns a string into a stable int id by summing the four 32-bit words of its MD5 digest onto
     * seed. Chaining calls, each with the last result as seed, mixes several strings into one id.
     */
    private static int md5ToId(String key, int seed) {
        long sum = seed;
        int id;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new ByteArrayInputStream(key.getBytes());
            StringBuilder sb = new StringBuilder();

            byte[] buffer = new byte[32768];
            // Feeds the key's bytes into the digest in chunks of up to 32768 bytes.
            for (int read; (read = is.read(buffer)) != -1; ) {
                md.update(buffer, 0, read);
            }

            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                // Each byte becomes two lowercase hex digits. Adding 0x100 forces three digits and
                // substring(1) drops the leading 1, so 0x0a gives "10a" and then "0a".
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }

            // The 32 hex digits form four 8-digit words, each at most 0xffffffff, so the seed plus
            // all four fits in a long. With seed 5 and words 1, 2, 0 and 0, sum is 8.
            for (int i = 0; i < 4; i++)
                sum += Long.parseLong(sb.substring(8 * i, 8 * i + 8), 16);

            // The result lies in [0, Integer.MAX_VALUE) when the seed is non-negative; a negative
            // seed can give a negative id.
            id = (int) (sum % Integer.MAX_VALUE);
        } catch (Exception e) {
            Log.e("Peeek", "Exception at md5ToId", e);
            // On any exception the id is a fresh random int, so the same key does not map to the
            // same id again.
            id = new Random().nextInt();
        }
        Log.d("Peeek", "Converted " + key + " to integer MD5: " + id);
        return id;
    }

    /**
     * Prefers the sub-text, then the big title, then the title, styled or plain; returns null when
     * none of them is set.
     */
    private static String getTitle(Notification n) {
        String title;

        String[] types = {Notification.EXTRA_SUB_TEXT, Notification.EXTRA_TITLE_BIG,
                Notification.EXTRA_TITLE};
        for (String type : types) {
            title = Utils.toSafeString(n.extras.get(type));
            if (title != null)
                return title;
        }

        Log.e("Peeek", "Failed to get appropriate title");
        return null;
    }

    /**
     * Returns the installed app's label, or the package name itself when the package is not found.
     */
    private String getAppLabel(String packageName) {
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo aInfo = null;
        String appLabel;

        try {
            aInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (aInfo != null)
            appLabel = pm.getApplicationLabel(aInfo).toString();
        else
            appLabel = packageName;

        return appLabel;
    }

    /**
     * Returns the total duration of a vibration pattern as text, or "0" for null. {0, 250, 250,
     * 250} gives "750", and two patterns with the same total give the same text.
     */
    private static String sumVibration(long[] vibrate) {
        long sum = 0;

        if (vibrate != null) {
            for (long l : vibrate) {
                sum += l;
            }
        }

        return Long.toString(sum);
    }

    /**
     * Removes a notification posted by this class along with its bookkeeping, and may also cancel
     * its picture companion at key + 1, its text parent at key - 1, or the summary at id 1.
     */
    public static void dismissNotification(int key, boolean autoDismiss, String reason) {
        synchronized (countLock) {
            boolean isSubNotification = subNotifications.get(key, false);

            // With autoDismiss false it always acts. With autoDismiss true it acts only for a key
            // that is a picture notification or has saved actions, so the removal of any other
            // notification, such as a cancelled source, is ignored.
            if (!autoDismiss || isSubNotification ||
                    originalActions.get(key) != null) {
                Log.i("Peeek",
                        "Dismissing notification " + key);

                notificationManager.cancel(key);

                if (isSubNotification) {
                    Log.i("Peeek",
                            "(It was a sub-notification)");
                    // subNotifications and pictures are filled together in onNotificationPosted,
                    // so a key found in subNotifications has a list here.
                    pictures.get(key).clear();
                    pictures.delete(key);
                    subNotifications.delete(key);
                } else {
                    originalActions.delete(key);
                    textBuffers.delete(key);
                }

                builders.delete(key);
                pageOffsets.delete(key);

                activeCount--;

                // Only a selection takes the picture companion along with a text notification. Any
                // other reason leaves the companion showing.
                if (!isSubNotification &&
                        reason.equals("com.brabefen.peeek.SELECTED_ACTION") &&
                        subNotifications.get(key + 1, false)) {
                    Log.i("Peeek",
                            "Dismissing sub-notification of " + key + ": " + (key + 1));
                    notificationManager.cancel(key + 1);
                    pictures.get(key + 1).clear();
                    pictures.delete(key + 1);
                    subNotifications.delete(key + 1);
                    activeCount--;
                }

                // Selecting a picture notification also cancels its text parent one id below and
                // clears that parent's state.
                if (isSubNotification &&
                        reason.equals("com.brabefen.peeek.SELECTED_ACTION")) {
                    Log.i("Peeek",
                            "Selected sub-notification, dismissing its parent too");
                    notificationManager.cancel(key - 1);
                    // A parent that was swiped away has already been counted off.
                    if (originalActions.get(key - 1) != null)
                        activeCount--;
                    originalActions.delete(key - 1);
                    textBuffers.delete(key - 1);

                    builders.delete(key - 1);
                    pageOffsets.delete(key - 1);
                }

                Log.d("Peeek",
                        "Current notifications: " + activeCount);

                // Once the last counted notification is gone, the group summary at id 1 is
                // cancelled too.
                if (activeCount == 0) {
                    Log.i("Peeek",
                            "No notifications, dismissing group notification");
                    notificationManager.cancel(1);
                }
            } else {
                Log.i("Peeek",
                        "Notification " + key + " doesn't belong to Peeek");
            }
        }
    }

    /**
     * Counts only the first post of a titled id, so a repost of the same id after a new line is
     * merged, or any post of the summary, leaves activeCount unchanged.
     */
    private static void postNotification(Notification orig,
                                         Notification n,
                                         int id, boolean newNotification) {
        Log.i("Peeek",
                "Creating a new notification with id " + id);

        if (!hasNoTitle(orig) && newNotification) {
            synchronized (countLock) {
                activeCount++;
                Log.d("Peeek",
                        "Current notifications: " + activeCount);
            }
        }

        notificationManager.notify(id, n);
    }

    public static void loadPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        showTimestamp = sp.getBoolean("timestamp", true);
        showSeconds = sp.getBoolean("timestamp_sec", false);
        showPictures = sp.getBoolean("show_pictures", true);
        scrollable = sp.getBoolean("scrollable", true);
        // max_history is stored as a string, and parseInt throws if it does not hold a number.
        maxHistory = Integer.parseInt(sp.getString("max_history", "200"));
    }

    /**
     * Text position is kept in pageOffsets as pages back from the newest, where 1 is the newest.
     * Picture position is kept as a 0-based pictureIndex. Both become a 1-based currentPage where
     * 1 is the oldest. With 20 lines and 9 per page, maxPages is (20 + 8) / 9 = 3, and offset 1
     * shows page 3.
     */
    public static void turnPage(Context context,
                                boolean pageUp,
                                int id,
                                Bundle extras,
                                boolean hasSubText,
                                boolean isSubNotification) {

        // builders holds an entry only for notifications that were scrollable when posted. Text
        // ids also need a buffer in textBuffers.
        Notification.Builder builder = builders.get(id);
        TextPages tp = textBuffers.get(id);

        // Picture notifications have no text buffer, so only text ids stop here when their buffer
        // is gone.
        if (!isSubNotification && tp == null) {
            Log.w("Peeek",
                    "Notification disappeared, maybe user clicked too quickly?");
            return;
        }

        int maxPages;
        int currentPage;

        if (isSubNotification) {
            maxPages = pictures.get(id).size();
            currentPage = pictureIndex.get(id);
        } else {
            // Ceiling division: 20 lines with 9 per page gives (20 + 8) / 9 = 3 pages.
            maxPages = (tp.countLines() + linesPerPage - 1) / linesPerPage;
            currentPage = maxPages - pageOffsets.get(id);
        }

        currentPage++;

        Log.d("Peeek",
                "maxPages: " + maxPages +
                        ", currentPage: " + currentPage);

        // currentPage 1 is the oldest page, so up moves toward older content and stops there,
        // while down stops at the newest.
        if (pageUp) {
            if (currentPage == 1)
                return;
        } else {
            if (currentPage == maxPages)
                return;
        }

        Log.d("Peeek",
                "Going " + ((pageUp) ? "up" : "down"));

        // Create a new style
        Notification.Style style;
        if (isSubNotification) {
            // Use the previous picture while going up
            // (Press before already pointing to current picture)
            currentPage += (pageUp) ? -2 : 0;

            // Update current index of ArrayList
            pictureIndex.put(id, currentPage);

            Notification.BigPictureStyle pictureStyle =
                    new Notification.BigPictureStyle()
                            .bigPicture(pictures.get(id).get(currentPage))
                            .bigLargeIcon((Icon) null);

            if (hasSubText) {
                pictureStyle = pictureStyle
                        .setBigContentTitle(extras.getString(Notification.EXTRA_TITLE))
                        .setSummaryText(extras.getString(Notification.EXTRA_SUB_TEXT));
            }

            style = pictureStyle;
        } else {
            // Up moves one page further back from the newest and down moves one page nearer, then
            // the page text is rebuilt at the new offset.
            pageOffsets.put(id, pageOffsets.get(id) + ((pageUp) ? 1 : -1));
            style = new Notification.BigTextStyle()
                    .bigText(tp.getPage(pageOffsets.get(id)));
        }

        builder.setStyle(style);
        // Repeated page turns repost the same id, and this keeps them from alerting again.
        builder.setOnlyAlertOnce(true);

        // Actions are rebuilt so the down button's label shows the new position.
        Notification.Action[] actions =
                buildActions(true, context, id, tp, isSubNotification);
        builder.setActions(actions);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Fills at most three actions. Scrollable text gets reply, up and down. Text that is not
     * scrollable gets mark-as-read and reply with the third slot left null. A scrollable picture
     * gets up and down.
     */
    private static Notification.Action[] buildActions(boolean scrollable,
                                                      Context context,
                                                      int id,
                                                      TextPages tp,
                                                      boolean pictureOnly) {
        Notification.Action[] actions = new Notification.Action[3];
        int actionIndex = 0;

        if (!scrollable) {
            // Add mark as read action
            String markAsRead = Utils.getMarkAsReadLabel(context);
            Icon icon = Icon.createWithResource(context, R.drawable.ic_done_black_24dp);
            Intent markAsReadIntent = new Intent(context, NotificationBroadcastReceiver.class);
            markAsReadIntent.setAction("com.brabefen.peeek.MAR_ACTION");
            markAsReadIntent.putExtra("noti_id", id);
            // Every action uses id as its request code, but the intent actions differ, so each
            // PendingIntent stays distinct and FLAG_UPDATE_CURRENT only refreshes the extras of
            // the same action for the same id.
            PendingIntent actionIntent = PendingIntent.getBroadcast(context, id,
                    markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action.Builder actionBuilder =
                    new Notification.Action.Builder(icon, markAsRead, actionIntent)
                            .setAllowGeneratedReplies(true);

            actions[actionIndex++] = actionBuilder.build();
        }

        if (!pictureOnly) {
            // Add reply action
            String label = Utils.getReplyLabel(context);
            // The typed reply comes back in the broadcast under replyKey.
            RemoteInput remoteInput = new RemoteInput.Builder(replyKey).setLabel(label).build();
            Icon icon = Icon.createWithResource(context, R.drawable.ic_reply_black_24dp);
            Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntent.setAction("com.brabefen.peeek.REPLY_ACTION");
            replyIntent.putExtra("noti_id", id);
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, id,
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action.Builder actionBuilder =
                    new Notification.Action.Builder(icon,
                            label, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Let it launch an Activity instead.
                actionBuilder.extend(new Notification.Action.WearableExtender()
                        .setHintLaunchesActivity(true)
                        .setHintDisplayActionInline(true));
            }

            actions[actionIndex++] = actionBuilder.build();
        }

        if (scrollable) {
            // Add page up action
            String scrollUp = context.getString(R.string.scroll_up);
            Icon upIcon = Icon.createWithResource(context, R.drawable.ic_keyboard_arrow_up_black_24dp);
            Intent upIntent = new Intent(context, NotificationBroadcastReceiver.class);
            upIntent.setAction("com.brabefen.peeek.SCROLL_UP_ACTION");
            upIntent.putExtra("noti_id", id);
            PendingIntent upPendingIntent = PendingIntent.getBroadcast(context, id,
                    upIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action.Builder actionBuilder =
                    new Notification.Action.Builder(upIcon,
                            scrollUp, upPendingIntent)
                            .setAllowGeneratedReplies(true);

            // The up button carries no page count; only the down label shows the position.
            actions[actionIndex++] = actionBuilder.build();

            // Add page down action
            int maxPages;
            int currentPage;
            if (pictureOnly) {
                maxPages = pictures.get(id).size();
                currentPage = pictureIndex.get(id);
            } else {
                // Computed the same way as in turnPage, so 20 lines at offset 1 label the down
                // button "(3 / 3)".
                maxPages = (tp.countLines() + linesPerPage - 1) / linesPerPage;
                currentPage = maxPages - pageOffsets.get(id);
            }

            currentPage++;
            String scrollDown =
                    String.format(Locale.US, "%s        (%d / %d)",
                            context.getString(R.string.scroll_down),
                            currentPage,
                            maxPages);

            Icon downIcon = Icon.createWithResource(context, R.drawable.ic_keyboard_arrow_down_black_24dp);
            Intent downIntent = new Intent(context, NotificationBroadcastReceiver.class);
            downIntent.setAction("com.brabefen.peeek.SCROLL_DOWN_ACTION");
            downIntent.putExtra("noti_id", id);
            PendingIntent downPendingIntent = PendingIntent.getBroadcast(context, id,
                    downIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            actionBuilder = new Notification.Action.Builder(downIcon,
                    scrollDown, downPendingIntent)
                    .setAllowGeneratedReplies(true);

            actions[actionIndex++] = actionBuilder.build();
        }

        return actions;
    }

    /**
     * A notification with no title is treated as a group summary throughout this class.
     */
    private static boolean hasNoTitle(Notification n) {
        return n.extras.get(Notification.EXTRA_TITLE) == null;
    }

    /**
     * Reads the secure setting that lists enabled listeners as colon-separated component names,
     * and returns true if any of them belongs to this app's package.
     */
    public static boolean isListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");

        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Prunes only the cache, and the channel stays registered. A later post with the same key
     * calls createNotificationChannel again with the same id.
     */
    private static void removeStaleChannels() {
        // No channel cache before Android O
        if (channelCache == null)
            return;

        Iterator<Map.Entry<String, ChannelEntry>> it = channelCache.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, ChannelEntry> entry = it.next();
            String id = entry.getKey();
            ChannelEntry ce = entry.getValue();
            // An entry is stale once its time is thirty minutes or more in the past.
            long threshold = System.currentTimeMillis()
                    - TimeUnit.MINUTES.toMillis(30);
            if (ce.lastUsed <= threshold) {
                Log.i("Peeek",
                        "Removing unused channel: " + id);
                ce.channel = null;
                it.remove();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the service is torn down, and then this service is passed to
        // Peeek.init.
        connected = false;
        super.onDestroy();
        Peeek.init(this);
    }

    @Override
    public void onListenerConnected() {
        // Load preferences
        loadPreferences(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        connected = true;
        Log.i("Peeek",
                "Notification listener connected!");

        // Created once, and only on Android O and later. Being static, it survives reconnects and
        // keeps its entries.
        if (channelCache == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelCache = new HashMap<>();
            }
        }

        StatusBarNotification[] n = getActiveNotifications();
        for (StatusBarNotification sbn : n) {
            Notification notification = sbn.getNotification();

            // Let notifications without a title (group summaries) come first
            if (hasNoTitle(notification))
                pendingNotifications.add(0, sbn);
            else
                pendingNotifications.add(sbn);
        }

        // Each replayed notification goes through the same filtering, cancelling and reposting as
        // a live post.
        for (StatusBarNotification sbn : pendingNotifications) {
            onNotificationPosted(sbn);
        }

        pendingNotifications.clear();
    }

    @Override
    public void onListenerDisconnected() {
        // Mirrors onDestroy: the flag is cleared and this service is passed to Peeek.init.
        connected = false;
        super.onListenerDisconnected();
        Peeek.init(this);
    }

    /**
     * Rebuilds one source notification. It picks or creates a channel, merges text into the buffer
     * of the hashed id, posts an optional picture companion at that id plus one, and then posts
     * the text or summary notification.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bitmap mPicture = null;

        Notification n = sbn.getNotification();
        int key = sbn.getId();
        String packageName = sbn.getPackageName();
        if (!packageName.equals(targetPackage))
            return;

        boolean hasNoTitle = hasNoTitle(n);
        // The source is cancelled at once. Its removal also reaches onNotificationRemoved with the
        // source id, where dismissNotification ignores it unless that id is one of this class's
        // own.
        cancelNotification(sbn.getKey());

        // Add some hash and detect what the same channels are
        // This is to make sure to use the same channel for the same kind of notifications

        Log.i("Peeek", "Target app's notification detected: " + key);

        // The key joins light colour, sound URI and vibration total. With no light, no sound and
        // pattern {0, 250, 250, 250} from source id 3, the key is "7503".
        String channelKey = "";

       if (n.ledARGB != 0)
            channelKey += Integer.toString(n.ledARGB);

        if (n.sound != null)
            channelKey += n.sound.toString();

        if (n.vibrate != null)
            channelKey += sumVibration(n.vibrate);

        // No light, sound or vibration: use a low importance channel
        boolean justWrapping = (channelKey.isEmpty());
        // The source id is appended after the emptiness test, so justWrapping depends only on
        // alert features, and each source id gets its own channel.
        channelKey += Integer.toString(key);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        Notification.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a new channel or use a cached version
            if (channelCache.get(channelKey) == null) {
                Log.i("Peeek",
                        "Creating a new notification channel: " + channelKey);
                ChannelEntry entry = new ChannelEntry();
                NotificationChannel chan = new NotificationChannel(channelKey,
                        getString(R.string.channel_name), justWrapping ?
                        NotificationManager.IMPORTANCE_LOW :
                        NotificationManager.IMPORTANCE_HIGH);

                if (n.ledARGB != 0) { // Was disabled if zero.
                    chan.enableLights(true);
                    chan.setLightColor(n.ledARGB);
                }

                if (n.sound != null) {
                    chan.setSound(n.sound, audioAttributes);
                }

                if (n.vibrate != null) { // Was off if null.
                    chan.setVibrationPattern(n.vibrate);
                    chan.enableVibration(true);
                } else {
                    chan.enableVibration(false);
                }

                notificationManager.createNotificationChannel(chan);
                entry.channel = chan;
                entry.lastUsed = System.currentTimeMillis();
                channelCache.put(channelKey, entry);
            } else {
                Log.i("Peeek", "Reusing notification channel");
            }
            mBuilder = new Notification.Builder(this, channelCache.get(channelKey).channel.getId());

            mBuilder.setBadgeIconType(n.getBadgeIconType());
            mBuilder.setGroupAlertBehavior(n.getGroupAlertBehavior());
            mBuilder.setSettingsText(n.getSettingsText());
            mBuilder.setShortcutId(n.getShortcutId());
            mBuilder.setTimeoutAfter(n.getTimeoutAfter());
        } else {
            // Below Android O the alert settings go on the builder itself, since there are no
            // channels.
            mBuilder = new Notification.Builder(this);

            if (n.sound != null) {
                mBuilder.setSound(n.sound, audioAttributes);
            }

            if (n.vibrate != null) {
                mBuilder.setVibrate(n.vibrate);
            }

            mBuilder.setDefaults(n.defaults);
            mBuilder.setPriority(n.priority);
        }

        String subText = Utils.toSafeString(n.extras.get(Notification.EXTRA_SUB_TEXT));
        boolean hasSubText = subText != null;

        TextPages tp = null;
        String title;
        boolean freshNotification = false;
        String text = null;

        if (hasNoTitle) {
            // The group summary always uses id 1
            key = 1;
            mBuilder.setGroupSummary(true);
            mBuilder.setStyle(new Notification.InboxStyle());
        } else {
            // 0 is the first seed of the md5ToId chain.
            int publicId = 0;

            title = Utils.toSafeString(n.extras.get(Notification.EXTRA_TITLE));
            if (title != null) {
                mBuilder.setContentTitle(title);
            }

            // Notifications with a subText share one id per title,
            // others are told apart by their icons as well
            publicId = md5ToId(getTitle(n), publicId);

            if (hasSubText) {
                publicId = md5ToId("group", publicId);
            } else {
                Icon largeIcon = n.getLargeIcon();
                if (largeIcon != null) {
                    publicId = md5ToId(largeIcon.toString(), publicId);
                }

                Icon smallIcon = n.getSmallIcon();
                if (smallIcon != null) {
                    publicId = md5ToId(smallIcon.toString(), publicId);
                }
            }

            text = Utils.toSafeString(n.extras.get(Notification.EXTRA_TEXT));

            // Reusing the buffer of an existing id is how successive messages become lines of one
            // notification.
            if (textBuffers.get(publicId) == null) {
                tp = new TextPages();
                textBuffers.put(publicId, tp);
            } else {
                tp = textBuffers.get(publicId);
            }

            if (showTimestamp) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(n.when));

                int sHour = cal.get(Calendar.HOUR_OF_DAY);
                int sMin = cal.get(Calendar.MINUTE);

                // Hours become 12-hour without AM or PM. 0:30 gives "12:30", 9:05 gives "09:05",
                // and 14:05 gives "2:05" with no padding.
                if (sHour == 0)
                    sHour = 12;

                String tHour;
                if (sHour > 12) {
                    sHour -= 12;
                    tHour = Integer.toString(sHour);
                } else if (sHour < 10){
                    tHour = "0" + Integer.toString(sHour);
                } else {
                    tHour = Integer.toString(sHour);
                }

                int sec = cal.get(Calendar.SECOND);

                if (hasSubText) {
                    if (showSeconds)
                        text = String.format(Locale.US,
                                "%s:%02d:%02d %s - %s", tHour, sMin, sec, title, text);
                    else
                        text = String.format(Locale.US,
                                "%s:%02d %s - %s", tHour, sMin, title, text);
                } else {
                    if (showSeconds)
                        text = String.format(Locale.US,
                                "%s:%02d:%02d - %s", tHour, sMin, sec, text);
                    else
                        text = String.format(Locale.US,
                                "%s:%02d - %s", tHour, sMin, text);
                }
            } else if (hasSubText) {
                // With timestamps off, grouped lines still get the title prefix, formatted in the
                // default locale.
                text = String.format("%s - %s", title, text);
            }

            tp.addLine(text);

            if (showPictures) {
                // The pages bundle has "actions" removed and is stored back, because these extras
                // are later copied onto the picture notification.
                Bundle b = (Bundle) n.extras.get(pagesBundleKey);
                if (b != null) {
                    // Remove action from the pages
                    b.remove("actions");
                    n.extras.putBundle(pagesBundleKey, b);

                    Parcelable[] parcels = b.getParcelableArray("pages");

                    if (parcels != null) {
                        // Only the first page that carries a picture is used.
                        for (Parcelable parcel : parcels) {
                            Notification nParcel = (Notification) parcel;
                            if (nParcel != null) {
                                mPicture = (Bitmap) nParcel.extras.get(Notification.EXTRA_PICTURE);

                                if (mPicture != null) {
                                    Log.i("Peeek",
                                            "Picture extracted from notification");
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // SparseIntArray returns 0 for a missing key, so -1 is what marks a first post. An
            // existing offset is kept, so a reader who has scrolled back stays the same number of
            // pages from the newest.
            if (pageOffsets.get(publicId, -1) == -1)
                pageOffsets.put(publicId, 1);
            text = tp.getPage(pageOffsets.get(publicId));

            // No saved actions means this id has not been posted yet, which decides whether
            // postNotification counts it.
            freshNotification = originalActions.get(publicId) == null;

            mBuilder.setCustomBigContentView(n.bigContentView);
            mBuilder.setCustomContentView(n.contentView);
            mBuilder.setCustomHeadsUpContentView(n.headsUpContentView);

            key = publicId;
        }

        boolean addSubText = false;

        // The app label is added to the sub-text only when nothing is counted yet, or when the
        // only counted notification is this id itself.
        if (activeCount == 0) {
            addSubText = true;
        } else if (activeCount == 1 &&
                originalActions.get(key) != null) {
            addSubText = true;
        }

        if (hasNoTitle || addSubText) {
            String appLabel = getAppLabel(packageName);
            if (subText != null) {
                // With label "App" and sub-text "Group", the sub-text becomes "App • Group".
                subText = appLabel + " \u2022 " + subText;
            } else {
                subText = appLabel;
            }
        }

        mBuilder
                .setSmallIcon(n.getSmallIcon())
                .setCategory(n.category)
                .setColor(n.color)
                .setDeleteIntent(n.deleteIntent)
                .setNumber(n.number)
                .setPublicVersion(n.publicVersion)
                .setTicker(n.tickerText)
                .setVisibility(n.visibility)
                .setWhen(n.when)
                .setShowWhen(true)
               .setGroup(n.getGroup())
                .setSortKey(n.getSortKey());

        String contentText = Utils.toSafeString(n.extras.get(Notification.EXTRA_TEXT));

        // Paging appears only when the preference allows it and the buffer holds more than one
        // page of lines.
        boolean textScrollable = scrollable && (tp != null) && (tp.countLines() > linesPerPage);

        Notification.Action[] actions =
                buildActions(textScrollable, this, key, tp, false);

        // Expiry time in seconds since the epoch (UTC)
        final long EXPIRY_TIME = 1540311156L;
        long currentTimestamp = (Calendar.getInstance(
                TimeZone.getTimeZone("UTC")).getTimeInMillis())/1000;

        // Past this cutoff the content text is replaced with a notice, and the page text, actions
        // and picture are dropped.
        if (currentTimestamp > EXPIRY_TIME) {
            contentText = getString(R.string.update_required);
            text = null;
            actions = null;
            mPicture = null;
        }

        if (mPicture != null) {
            Log.i("Peeek",
                    "Creating new BigPictureStyle notification");

            String subTextContent = null;
            if (hasSubText) {
                mBuilder.setContentTitle(n.extras.getString(Notification.EXTRA_TITLE));
                subTextContent = n.extras.getString(Notification.EXTRA_SUB_TEXT);
            } else {
                mBuilder.setContentTitle(n.extras.getString(Notification.EXTRA_TITLE));
            }
            mBuilder.setContentText(subTextContent);

            mBuilder.setExtras(n.extras);

            mBuilder.setSubText(getString(R.string.photo));

            Bitmap croppedPicture = Utils.cropBitmap(mPicture,
                    (mPicture.getHeight() * 3 - mPicture.getWidth()) / 2, 0,
                    Utils.getCropSize(this));
            mBuilder.setLargeIcon(croppedPicture);

            Notification.BigPictureStyle pictureStyle =
                    new Notification.BigPictureStyle()
                            .bigPicture(croppedPicture)
                            .bigLargeIcon((Icon) null);

            if (hasSubText) {
                pictureStyle = pictureStyle
                        .setBigContentTitle(n.extras.getString(Notification.EXTRA_TITLE))
                        .setSummaryText(n.extras.getString(Notification.EXTRA_SUB_TEXT));
            }

            mBuilder.setStyle(pictureStyle);

            // The picture companion always takes the text id plus one, and dismissNotification
            // depends on that pairing.
            int pictureKey = key + 1;
            ArrayList<Bitmap> pictureArray = pictures.get(pictureKey);
            if (pictureArray == null) {
                pictureArray = new ArrayList<>();
                pictures.put(pictureKey, pictureArray);
            }

            // Only the first picture for this key counts toward activeCount.
            boolean freshPicture = !subNotifications.get(pictureKey, false);
            subNotifications.put(pictureKey, true);
            pictureArray.add(croppedPicture);
            // The newest picture is shown first, so paging up moves back to earlier pictures.
            pictureIndex.put(pictureKey, pictureArray.indexOf(croppedPicture));

            Intent selectedIntent =
                    new Intent(this, NotificationBroadcastReceiver.class);
            selectedIntent.setAction("com.brabefen.peeek.SELECTED_ACTION");
            selectedIntent.putExtra("noti_id", pictureKey);
            selectedIntent.putExtra("pintent", n.contentIntent);
            selectedIntent.putExtra("group", hasSubText);

            PendingIntent pSelectedIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    pictureKey, selectedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pSelectedIntent);

            // Page buttons for pictures appear only when scrollable, once there are at least two.
            if (scrollable && pictureArray.size() > 1) {
                mBuilder.setActions(buildActions(true, this, pictureKey, null, true));
            }

            // The same builder goes on to build the text notification below, and each setter there
            // replaces the picture's value, so page turns get a builder of the picture's own.
            Notification pictureNotification = mBuilder.build();
            // The builder is rebuilt from a clone of the built picture notification, because
            // mBuilder is reused and changed for the text notification below.
            if (scrollable)
                builders.put(pictureKey,
                        Notification.Builder.recoverBuilder(this, pictureNotification.clone()));

            postNotification(n, pictureNotification, pictureKey, freshPicture);
        }

        // The text notification gets its own selection intent, whose request code is its own id.
        Intent selectedIntent =
                new Intent(this, NotificationBroadcastReceiver.class);
        selectedIntent.setAction("com.brabefen.peeek.SELECTED_ACTION");
        selectedIntent.putExtra("noti_id", key);
        selectedIntent.putExtra("pintent", n.contentIntent);
        selectedIntent.putExtra("group", hasSubText);

        PendingIntent pSelectedIntent = PendingIntent.getBroadcast(getApplicationContext(),
                key, selectedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pSelectedIntent);

        mBuilder
                .setContentText(contentText)
                .setLargeIcon(n.getLargeIcon())
                .setSubText(subText);

        if (!hasNoTitle) {
            mBuilder.setStyle(
                    new Notification.BigTextStyle()
                            .bigText(text));

            // An empty array is stored when the source has no actions, so the entry is still
            // non-null and dismissNotification still recognises this id.
            originalActions.put(key, (n.actions != null) ? n.actions : new Notification.Action[0]);
            if (actions != null)
                mBuilder.setActions(actions);
        }

        // Only scrollable text keeps a builder, and turnPage needs one to page.
        if (textScrollable)
            builders.put(key, mBuilder);

        postNotification(n, mBuilder.build(), key, freshNotification);

        // Stale cache entries are pruned after each post.
        removeStaleChannels();
    }

    /**
     * Every removal the listener sees, whether of a source notification or of one this class
     * posted, goes to dismissNotification as an automatic dismissal under dismissLock.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Peeek",
                "onNotificationRemoved() dismissed: " + sbn.getId());

        synchronized (dismissLock) {
            dismissNotification(sbn.getId(), true, "com.brabefen.peeek.DISMISSED_ACTION");
        }
    }
}
