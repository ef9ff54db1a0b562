/*
 * Runs the track info background tasks against the host's test server and gathers what they report
 * through their listeners. It then checks SetRingtoneService by starting it with an intent and
 * reading back its broadcasts, toasts and the default ringtone. Each task test calls host.settle()
 * before asserting. The lists keep the order in which results arrive, and the assertions rely on
 * that order.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The track info tasks through their listeners, and SetRingtoneService by its intent. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The actions and extra keys of SetRingtoneService all start with this prefix.
     */
    private static final String PREFIX = "net.mivorio.dev127586.app689033.SetRingtoneService.";

    @Rule
    public final AndroidHost host = new AndroidHost();

    private final List<TrackInfo> tags = new ArrayList<>();
    /**
     * Error strings (url and code) and AudioResults land here together, in the order the listener
     * receives them.
     */
    private final List<Object> results = new ArrayList<>();

    private final MetadataTask.LoadListener statusListener = new MetadataTask.LoadListener() {
        @Override
        public void onLoadError(String url, int errorCode) {
            results.add(url + " " + errorCode);
        }

        @Override
        public void onLoadComplete(AudioResult result) {
            results.add(result);
        }
    };

    @Test
    public void fileInfoLoaderGivesTheTagsOfAFileOrNone() {
        new FileInfoLoader(tags::add).execute(AndroidHost.SERVER + "/audio/remote.wav");
        // remote.wav carries tags and evening.wav does not, so the second result is null.
        new FileInfoLoader(tags::add).execute(AndroidHost.SERVER + "/audio/evening.wav");
        host.settle();
        assertEquals("Remote Song", tags.get(0).title);
        assertEquals("2021", tags.get(0).year);
        assertNull(tags.get(1));
    }

    @Test
    public void metadataTaskReadsTheStreamServersStatusPage() {
        // The stream's status page yields the listener counts, server status, bitrate and current
        // song.
        new MetadataTask(statusListener).execute(AndroidHost.SERVER + "/live/jazz");
        host.settle();
        AudioResult result = (AudioResult) results.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Evening Sonata, Op. 2", result.getCurrentSong());
    }

    @Test
    public void aFailingStatusPageGivesTheEmptyResultAndItsCode() throws IOException {
        // Answers 200 with a page that is not a stream status page.
        HttpServer notAStreamServer = HttpServer.create(new InetSocketAddress("localhost", 8092), 0);
        notAStreamServer.createContext("/", exchange -> {
            byte[] page = "<html>Welcome</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        notAStreamServer.start();
        try {
            new MetadataTask(statusListener).execute("http://localhost:8091/live/gone");
            new MetadataTask(statusListener).execute("http://localhost:8092/live/other");
            host.settle();
        } finally {
            notAStreamServer.stop(0);
        }
        // Each failure reports its code first and then completes with the one shared empty result.
        // The code is -2 for /live/gone and -3 for the page that is not a status page.
        assertEquals("http://localhost:8091/live/gone -2", results.get(0));
        assertSame(AudioResult.empty(), results.get(1));
        assertEquals("http://localhost:8092/live/other -3", results.get(2));
        assertSame(AudioResult.empty(), results.get(3));
    }

    @Test
    public void setRingtoneServiceMakesAnAssetTheDefaultRingtone() throws IOException {
        // Records broadcasts of the two outcome actions, in arrival order.
        List<Intent> broadcasts = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        AudioItem intro = new AudioItem("intro.wav", "Intro", "", AudioItem.TrackType.ASSET);
        // intro.wav from the Audio213204/playlist_0 asset folder is made the phone ringtone.
        host.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", intro)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio213204/playlist_0")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The new default points into the media store, and reading it back gives 8132 bytes.
        assertTrue(ringtone.toString().startsWith("content://media/"));
        try (InputStream copy = host.app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(8132, copy.readAllBytes().length);
        }
        assertEquals("Intro is now your ringtone", ShadowToast.getTextOfLatestToast());

        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        // An asset that does not exist fails. It sends an ERROR broadcast and a toast naming the
        // alarm type, and it leaves the ringtone set above untouched.
        host.startService(new Intent(host.app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", missing)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio213204/playlist_0")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", broadcasts.get(1).getAction());
        assertEquals("Unable to set Missing as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
