/*
 * Exercises the PlaylistManager services of several screens through their LOAD, EXPAND, SAVE and
 * CANCEL intents, checking the broadcasts and statuses each sends. An expand builds a playlist
 * from a screen's four string-array resources, fetching remote entries from the sample server, and
 * saves the result as JSON when asked. A later load reads that file back, or reports why it could
 * not: not found, stale, or unreadable. Each manager keeps its playlist in static state, so tests
 * seed it with a template before expanding and read the expanded list from it afterwards. The
 * cancel tests hold the server's answers so an expand is still running when the cancel arrives.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PlaylistManagers by their intents: load, expand by fetching, save, cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix across every manager, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "net.mivorio.dev127586.app689033.PlaylistManager.extra.";

    @Rule
    public final AndroidHost host = new AndroidHost();

    private Intent intent(Class<? extends Service> manager, String prefix, String action, String filename) {
        // Actions are formed as prefix + "action." + name, for example "…action.LOAD".
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Class<? extends Service> manager, String prefix, String screen) {
        // Looks up the screen's arrays by name, such as "Audio378439_track_files", and has the
        // manager save to "<screen>_playlist.json" after expanding.
        return intent(manager, prefix, "EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", host.app.getResources().getIdentifier(screen + "_track_files", "array", host.app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", host.app.getResources().getIdentifier(screen + "_track_descriptions", "array", host.app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", host.app.getResources().getIdentifier(screen + "_track_types", "array", host.app.getPackageName()))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The template has no tracks; it only supplies the folder and repeat mode that the expanded
     * list must keep.
     */
    private static Playlist template(String screen, String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen, screen);
        builder.folder = folder;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    @Test
    public void loadNotFoundThenExpandSaveAndLoadFresh() {
        String prefix = Audio378439_PlaylistManager.getActionPrefix();
        List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");

        // Nothing has been saved yet, so the first LOAD reports PLAYLIST_NOT_LOADED with status
        // NOT_FOUND.
        host.startService(intent(Audio378439_PlaylistManager.class, prefix, "LOAD", "Audio378439_playlist.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The expand fills tracks into the playlist already set here, keeping its folder and
        // ALL_TRACKS.
        Audio378439_PlaylistManager.setLoadedPlaylist(template("screen.A", "Audio378439/playlist_3"));
        host.startService(expand(Audio378439_PlaylistManager.class, prefix, "Audio378439"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(2).getAction());
        Playlist expanded = Audio378439_PlaylistManager.getLoadedPlaylist();
        // Two tracks: the first is the remote Morning file, and the second is typed FILE.
        assertEquals(2, expanded.size());
        assertEquals("Morning", expanded.getItem(0).title);
        assertEquals(AndroidHost.SERVER + "/audio/morning.wav", expanded.getItem(0).uri);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(1).type);
        assertEquals("Audio378439/playlist_3", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // After expand and save the stored status is SAVED; after a load of a file within its age
        // it is FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio378439_PlaylistManager.readStatus(host.app));

        // Clearing the static playlist forces the next LOAD to read the saved JSON. The result
        // must both match and be the same list as the expanded one.
        Audio378439_PlaylistManager.setLoadedPlaylist(null);
        host.startService(intent(Audio378439_PlaylistManager.class, prefix, "LOAD", "Audio378439_playlist.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(3).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio378439_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio378439_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.matches(expanded));
        assertTrue(loaded.isSameList(expanded));
    }

    @Test
    public void anM3uEntryWithAQueryIsKeptAndTypedByItsPath() {
        // The builder itself expands a PLAYLIST entry by fetching the m3u, which yields two
        // tracks. The first keeps its "?x=1" query and is still typed FILE; the second is a live
        // stream.
        Playlist expanded = new Playlist.PlaylistBuilder("q", "q").addTracks(
                new String[]{AndroidHost.SERVER + "/playlists/query.m3u"}, new String[1], new String[1],
                new String[]{"PLAYLIST"}).build();
        assertEquals(2, expanded.size());
        assertEquals(AndroidHost.SERVER + "/audio/morning.wav?x=1", expanded.getItem(0).uri);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(0).type);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(1).type);
    }

    @Test
    public void aStaleSavedListIsNotLoadedAndIsExpandedAgain() throws InterruptedException {
        String prefix = Radio223255_PlaylistManager.getActionPrefix();
        List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED");
        // This manager takes its template through setCurrentPlaylist rather than
        // setLoadedPlaylist.
        Radio223255_PlaylistManager.setCurrentPlaylist(template("screen.R", "Radio223255/radio_playlist_6"));
        host.startService(expand(Radio223255_PlaylistManager.class, prefix, "Radio223255"));
        Playlist expanded = Radio223255_PlaylistManager.getCurrentPlaylist();
        assertEquals("Classic Channel", expanded.getItem(0).title);
        assertTrue(expanded.getItem(1).type.isLiveStream());

        // The sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS passed below, so
        // the LOAD reports STALE.
        Thread.sleep(5);
        host.startService(intent(Radio223255_PlaylistManager.class, prefix, "LOAD", "Radio223255_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(1).getAction());
        assertEquals("STALE", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));

        // Expanding again after the stale load must produce the same list as the first expand.
        host.startService(expand(Radio223255_PlaylistManager.class, prefix, "Radio223255"));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(2).getAction());
        assertTrue(Radio223255_PlaylistManager.getCurrentPlaylist().isSameList(expanded));
    }

    @Test
    public void cancelStopsARunningExpand() throws InterruptedException {
        String prefix = Audio213204_PlaylistManager.getActionPrefix();
        List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        Audio213204_PlaylistManager.setCurrentPlaylist(template("screen.C", "x"));
        // The Audio213204 manager expands the Audio378439 arrays; as awaitHeldRequest shows, that
        // expand sends a request to the server, which the test holds.
        Intent expand = expand(Audio213204_PlaylistManager.class, prefix, "Audio378439");
        host.holdResponses();
        // deliver returns while the request is held, so the CANCEL reaches the manager in the
        // middle of the expand.
        host.deliver(expand);
        host.awaitHeldRequest();
        host.deliver(new Intent(prefix + "action.CANCEL", null, host.app, Audio213204_PlaylistManager.class));
        host.releaseResponses();
        host.settle();
        // Exactly one broadcast: an ERROR with CANCELLED_EXPANDING, with no PLAYLIST_EXPANDED
        // after release, and the manager no longer reports expanding.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio213204_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void anExpandThatReachesACancelledManagerIsReportedCancelledOnce() {
        String prefix = Audio213204_PlaylistManager.getActionPrefix();
        List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        Audio213204_PlaylistManager.setCurrentPlaylist(template("screen.C", "x"));
        // The cancel has stopped the manager, but the OS has not destroyed it yet when the expand arrives.
        Audio213204_PlaylistManager manager = host.service(Audio213204_PlaylistManager.class);
        // onStartCommand is called directly on one instance, with start ids 1 and 2, to force this
        // order. The expand must be reported cancelled exactly once, and the stored status must be
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, Audio213204_PlaylistManager.class), 0, 1);
        manager.onStartCommand(expand(Audio213204_PlaylistManager.class, prefix, "Audio378439"), 0, 2);
        host.settle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio213204_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void aSavedListWhoseTracksCannotBeReadIsALoadError() throws IOException {
        // The JSON has a timestamp but no tracks.
        try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
        }
        // Every manager class gets the same unreadable file.
        for (Class<? extends Service> type : Arrays.asList(Audio212101_PlaylistManager.class,
                Audio213202_PlaylistManager.class, Audio213204_PlaylistManager.class, Audio378439_PlaylistManager.class,
                Audioplayer_1620253589_c428ec22cf_PlaylistManager.class, Radio223254_PlaylistManager.class,
                Radio223255_PlaylistManager.class)) {
            // Derives each prefix from the class name, so Radio223255_PlaylistManager gives
            // "….Radio223255.PlaylistManager.".
            String prefix = "net.mivorio.dev127586.app689033."
                    + type.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
            List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            // Even with MAX_AGE_MILLISECS 0 the expected status is ERROR_LOADING, not STALE; the
            // class name in the assertion message identifies a failing manager.
            host.startService(intent(type, prefix, "LOAD", "bad.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals(type.getSimpleName(), "ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void eachManagerExpandsAndSavesItsScreensList() {
        // Radio223254 exposes its prefix through getPlaylistActionPrefix, unlike the other three.
        Object[][] managers = {
                {Audio212101_PlaylistManager.class, Audio212101_PlaylistManager.getActionPrefix()},
                {Audio213202_PlaylistManager.class, Audio213202_PlaylistManager.getActionPrefix()},
                {Audioplayer_1620253589_c428ec22cf_PlaylistManager.class, Audioplayer_1620253589_c428ec22cf_PlaylistManager.getActionPrefix()},
                {Radio223254_PlaylistManager.class, Radio223254_PlaylistManager.getPlaylistActionPrefix()},
        };
        Audio212101_PlaylistManager.setCurrentPlaylist(template("a", "Audio212101/f"));
        Audio213202_PlaylistManager.setCurrentPlaylist(template("b", "Audio213202/f"));
        // The Audioplayer manager is seeded through setLoadedPlaylist, the others through
        // setCurrentPlaylist.
        Audioplayer_1620253589_c428ec22cf_PlaylistManager.setLoadedPlaylist(template("c", "Audioplayer/f"));
        Radio223254_PlaylistManager.setCurrentPlaylist(template("d", "Radio223254/f"));
        for (Object[] manager : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) manager[0];
            String prefix = (String) manager[1];
            List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                    prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.ERROR");
            // Every manager expands the same Radio223255 arrays and saves to
            // Radio223255_playlist.json, then loads that file. Exactly three broadcasts must
            // follow: expanded, saved, and loaded with a playlist id.
            host.startService(expand(type, prefix, "Radio223255"));
            host.startService(intent(type, prefix, "LOAD", "Radio223255_playlist.json"));
            assertEquals(type.getSimpleName(), 3, broadcasts.size());
            assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(2).getAction());
            assertNotNull(broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
    }
}
