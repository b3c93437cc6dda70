/*
 * Handles each request on the IntentService worker thread, one at a time. For a non-null intent,
 * onHandleIntent reads the item, folder and type extras, gets a content URI from copyToMediaStore
 * and hands it to RingtoneManager, then sends one local broadcast. copyToMediaStore picks the
 * public folder from the type, builds the media store row, opens the source and copies it into the
 * new entry in 8 KB chunks.
 */
package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist folder, or a file by its address) into the public
 * ringtone, notification or alarm folder, adds it to the media store and makes it the default
 * sound of that type. The result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app234805.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type extra is treated as TYPE_RINGTONE.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Because this starts as ERROR, any of these cases ends in the ERROR broadcast: a missing
        // item, a missing address, or an IOException or SecurityException from the copy or the
        // default-setting call.
        String action = BROADCAST_ERROR;
        if (item != null && item.uri != null) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Before Android 10 the file is written by path and its path is stored in the media store;
     * from Android 10 on, the media store places it in the folder and hands out the stream.
     */
    private Uri copyToMediaStore(final AudioItem item, final String folder, final int type)
            throws IOException {
        // Only alarm and notification get their own folders. TYPE_RINGTONE and any other value
        // fall through to DIRECTORY_RINGTONES.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The name is the address's last path segment, so "tones/bell.mp3" becomes "bell.mp3" in
        // the chosen folder. It also serves as the title when the item has none.
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        final File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the file is opened by its path, so its public folder is created
            // first.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }

        // Asset addresses are relative to the playlist's folder when it has one.
        final InputStream in = !item.isAsset() ? new URL(item.uri).openStream()
                : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        final ContentResolver resolver = getContentResolver();
        final Uri uri;
        // The source was opened before this try, so the outer finally closes it even when the
        // insert fails or returns null.
        try {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row becomes an IOException, so onHandleIntent sends ERROR rather than setting
            // a null default.
            if (uri == null) {
                throw new IOException("The media store did not take " + fileName);
            }
            // From Android 10 the bytes go through the resolver into the row just inserted; before
            // that, they go into the file path stored in DATA.
            final OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? resolver.openOutputStream(uri)
                    : new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream. Only the count it reports is written,
                // so a short last chunk carries no stale bytes.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return uri;
    }
}
