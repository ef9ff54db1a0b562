package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the asset, file or
 * remote track into the public sounds folder of that type, registers the copy with the media
 * store and sets it as the default. The result goes out as a local broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev127586.app689033.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means ringtone, and so does any type other than alarm or notification,
        // for both the folder and the label.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // An item with a null or empty title is shown by its uri.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Success is assumed, and action and message are replaced only in the catch below.
        String action = "RINGTONE_SET";
        String message = getString(R.string.sound_set, title, typeName);
        try (InputStream in = open(item, folder)) {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment is both the stored file name and the basis of the MIME guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // Only the chosen type's flag is set, and music is off, so the sound is offered for
            // that type and not listed as a song.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri entry;
            // From Q on, the entry is inserted first and its stream is written afterwards, because
            // the store owns the file's place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert is turned into an IOException so it reaches the error broadcast.
                if (entry == null) {
                    throw new IOException("The media store did not take " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(entry)) {
                    copy(in, out);
                }
            } else {
                File sounds = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; a folder that could not be made makes the
                // FileOutputStream throw.
                sounds.mkdirs();
                File sound = new File(sounds, name);
                try (OutputStream out = new FileOutputStream(sound)) {
                    copy(in, out);
                }
                // The entry is registered only after the copy, so it points to a complete file.
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                entry = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
            }
            // Without permission to write system settings this throws SecurityException, which the
            // catch takes as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
        } catch (IOException | RuntimeException e) {
            action = "ERROR";
            message = getString(R.string.unable_to_set_sound, title, typeName);
        }
        // Receivers listen for PREFIX plus RINGTONE_SET or PREFIX plus ERROR.
        Intent result = new Intent(PREFIX + action);
        // A category on the intent must appear in a receiver's filter, so filters have to list the
        // default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        // onHandleIntent runs on a worker thread that ends with the intent, so the toast is posted
        // to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The track's bytes: an asset lies under the playlist's folder.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a non-empty folder the asset path is folder/uri, otherwise the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.hasLink()) {
            return new URL(item.uri).openStream();
        }
        // Neither asset nor link, so the uri is a local file path.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static String mimeType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        // Unknown extensions give null, so the generic audio type is stored instead.
        return type != null ? type : "audio/*";
    }
}
