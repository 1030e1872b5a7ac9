/*
 * Runs one request per intent on the IntentService worker thread. It reads the track, the asset
 * folder and the sound type from the extras, opens the source from the assets or from the network,
 * copies it into a new media-store entry, and sets that entry as the default for the type. The
 * result is always sent as a local broadcast.
 */
package com.prilato.OneDirection.popularsong;

import android.app.IntentService;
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
 * Makes a track the default ringtone, notification sound or alarm sound: the track is copied into
 * the shared folder of that type through the media store, and set through RingtoneManager.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * One prefix is shared by the extra keys and by both broadcast actions.
     */
    private static final String PREFIX = "com.prilato.OneDirection.popularsong.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            // Any type other than ringtone or notification, alarm included, goes to the alarms
            // folder.
            String dirName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The new file takes the last segment of the track's URI as its name; for example, a
            // URI ending in songs/hello.mp3 gives hello.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // an asset is read from the playlist's folder in the assets, any other track from its URI
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag of the chosen type is true, so the entry is marked for that one use.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // From Android 10 the media store places the file by RELATIVE_PATH and the app writes
            // through the returned URI. Older versions write the file straight into the public
            // folder and then record its path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws a FileNotFoundException, which is an IOException and
                // leads to ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Setting the default is the last step, so a failure before it leaves the current
            // default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        // Sent in both outcomes through LocalBroadcastManager, so only receivers in this app get
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or a write throws, so callers
        // hand over fresh streams and don't close them.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                target.write(buffer, 0, read);
            }
        }
    }
}
