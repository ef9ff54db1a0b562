/*
 * Drives AudioService through its play, pause, next and previous intents over a three-track list:
 * two bundled assets and one server file. The checks cover the state names it broadcasts and what
 * its getters report. Playback time is advanced by idling the main looper, so a track's 1000 ms
 * length passes without real waiting. send adds the track index extra unless given -2, which lets
 * the tests contrast an explicit index, -1, and no index at all. Later tests cover a list the
 * service must load through a pending intent, a source that fails, and swapping the service's
 * list.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioService by its intents, playing a list of the bundled tracks and a remote file. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "net.mivorio.dev127586.app689033.";

    @Rule
    public final AndroidHost host = new AndroidHost();

    private AudioService service;
    private Playlist playlist;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        service = host.service(AudioService.class);
        // list() turns the http entry into a FILE track and the other two into ASSET tracks.
        playlist = list("intro.wav", "quiet.wav", AndroidHost.SERVER + "/audio/remote.wav");
        service.setPlaylist(playlist);
        // An ERROR broadcast carries no extra.STATE, so states() lists it as null.
        broadcasts = host.record(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR");
    }

    private static Playlist list(String... files) {
        // The id test.list is shared by every list this helper builds, which later lets two
        // separate lists count as the same list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test.list", "test.list");
        builder.folder = "Audio213204/playlist_0";
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Any entry starting with "http" becomes a FILE track; the rest are ASSET.
            types[i] = files[i].startsWith("http") ? "FILE" : "ASSET";
            // Titles follow the index, so index 0 is "Track A" and index 1 is "Track B".
            titles[i] = "Track " + (char) ('A' + i);
        }
        // Descriptions are left as an array of nulls of the right length.
        return builder.addTracks(files, titles, new String[files.length], types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // -2 leaves TRACK_INDEX out entirely; -1 is still sent as an extra.
        if (index != -2) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        host.startService(intent);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states;
    }

    private static void play(long milliseconds) {
        // Runs the main-looper tasks due within the given time; the tests rely on playback
        // position moving by exactly that amount, so 400 ms gives position 400.
        shadowOf(Looper.getMainLooper()).idleFor(milliseconds, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playOfAnIndexPlaysThatTrack() {
        send(service.getPlayAction(), 1);
        // Both Preparing and Playing are broadcast before startService returns.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Track B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playOfAListItDoesNotHoldLoadsThatListFirst() {
        // Builds saved.list and writes it to saved.json through the manager's SAVE action, so the
        // service can reach it only through storage.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("saved.list", "saved.list");
        builder.folder = "Audio213204/playlist_0";
        Audio213204_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"intro.wav", "quiet.wav"},
                new String[]{"Intro", "Quiet"}, new String[2], new String[]{"ASSET", "ASSET"}).build());
        host.startService(new Intent(Audio213204_PlaylistManager.getActionPrefix() + "action.SAVE", null, host.app,
                Audio213204_PlaylistManager.class).putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "saved.json"));

        // The play intent names saved.list, which the service does not hold, plus a pending intent
        // that loads it. The service must switch to that list and play index 1, "Quiet".
        Intent load = Audio213204_PlaylistManager.createLoadIntent(host.app, "saved.json");
        host.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "saved.list")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("saved.list", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Quiet", service.getNowPlayingText());
    }

    @Test
    public void pauseAndPlayResumeAtTheSamePosition() {
        send(service.getPlayAction(), 0);
        play(400);
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        // The 300 ms idled while paused must not move the position.
        assertEquals(400, position);
        play(300);
        // Index -1 resumes the paused track in place; the states show one more Playing with no
        // second Preparing.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        // Next from the last index wraps to 0 under the default repeat mode. Two previous steps
        // from 0 end on 1, which fits a wrap back to 2 followed by a step to 1.
        send(service.getNextAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -2);
        send(service.getPrevAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track B", service.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Under the default repeat mode, finishing index 1 moves on to index 2 and keeps playing,
        // while finishing the last track stops.
        play(1000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        play(1000);
        assertTrue(service.isStopped());

        // ONE_TRACK replays the same index when it completes; ALL_TRACKS wraps from the last index
        // to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        play(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        play(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFailingSourceEndsStoppedWithAnErrorMessage() {
        // A one-track list whose file the server does not provide.
        service.setPlaylist(list(AndroidHost.SERVER + "/audio/missing.wav"));
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The ERROR broadcast comes last, so Stopped is the state just before it; the message is
        // "Unable to play " followed by the track title.
        assertEquals("Stopped", states().get(states().size() - 2));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Track A", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void anotherListStopsPlaybackAndTheSameListKeepsIt() {
        send(service.getPlayAction(), 0);
        // A new list object with the same id keeps playback going and takes over the Playing
        // state; a list with another id stops it.
        Playlist sameList = list("intro.wav", "quiet.wav");
        service.setPlaylist(sameList);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, sameList.playerState);

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("other.list", "other.list");
        service.setPlaylist(other.build());
        assertTrue(service.isStopped());
    }
}
