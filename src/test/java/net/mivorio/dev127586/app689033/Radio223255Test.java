/*
 * Drives the Radio223255 station list through the AndroidHost rule the way a user would. It
 * launches the screen, reads its rows, taps and long-presses them, picks menu entries and reads
 * the dialogs they open. The first test launches twice in a row, so the second screen sees what
 * the first left behind. The two status-page tests open a local HTTP server on port 8092, where
 * the Archive Channel's Track info lookup arrives, and stop it in a finally block so the port is
 * free again.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Radio223255, the expandable list of stations, driven the way a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Radio223255Test {
    /**
     * Rows in display order. List equality also compares order, so a reordering after a reload or
     * a refresh fails the test.
     */
    private static final List<String> STATIONS = List.of("Classic Channel", "Talk Channel", "Archive Channel");

    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void itsStationsAreExpandedSavedLoadedAndRefreshed() throws InterruptedException {
        ActivityController<Radio223255> first = host.launch(Radio223255.class, null);
        assertEquals("Radio Stations", first.get().getTitle().toString());
        assertEquals(STATIONS, host.rows(first.get()));
        assertTrue(host.service(AudioService.class).isPlaying());
        // Shuffle is switched on before the teardown so that the second launch can show it was
        // kept.
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        // Stepping through pause, stop and destroy runs those callbacks before the relaunch,
        // instead of leaving the first screen alive.
        first.pause().stop().destroy();

        // A second start loads the saved list, with the shuffle picked from the menu.
        Radio223255 screen = host.launch(Radio223255.class, null).get();
        assertEquals(STATIONS, host.rows(screen));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);

        // A refresh must return a non-null result. Afterwards the refresh item has no action view
        // and the three rows are unchanged.
        assertNotNull(host.refreshing(screen));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(STATIONS, host.rows(screen));
        // Row index 1 is the second station, so the now-playing title switches to Talk Channel.
        host.tap(screen, 1);
        assertEquals("Talk Channel", host.shown(screen, R.id.track_title));
    }

    @Test
    public void thePausedClockBlinksOnlyWhileTheScreenShows() {
        // Playback is paused and the host settles first, so the paused state is in place when
        // blinksOnlyWhileShown drives the screen through its controller.
        ActivityController<Radio223255> controller = host.launch(Radio223255.class, null);
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.blinksOnlyWhileShown(controller));
    }

    @Test
    public void aStationWithoutAStatusPageIsNotAskedAgain() throws IOException {
        AtomicInteger asked = new AtomicInteger();
        HttpServer archive = HttpServer.create(new InetSocketAddress("localhost", 8092), 0);
        // Every request is counted and answered 404 with no body, so this station has no status
        // page.
        archive.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        archive.start();
        try {
            Radio223255 screen = host.launch(Radio223255.class, null).get();
            for (int i = 0; i < 2; i++) {
                host.pick(screen, host.longPress(host.row(screen, 2)), "Track info");
                Dialog info = ShadowDialog.getLatestDialog();
                assertEquals("Archive Channel", host.shown(info.getWindow().getDecorView(), R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                info.dismiss();
            }
            // Only one request is made across both dialogs, so the 404 is remembered and the
            // second dialog does not ask again.
            assertEquals(1, asked.get());

            // No row was tapped, so sharing names the station that started playing at launch, row
            // 0, with its stream address.
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals("Listening to Classic Channel " + AndroidHost.SERVER + "/live/classic",
                    share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            archive.stop(0);
        }
    }

    @Test
    public void aStationWhoseStatusServerWasDownIsAskedAgain() throws IOException {
        // Until the server below starts, nothing in this test listens on port 8092, so the Archive
        // lookup fails as if its server were down.
        Radio223255 screen = host.launch(Radio223255.class, null).get();
        host.pick(screen, host.longPress(host.row(screen, 0)), "Track info");
        ShadowDialog.getLatestDialog().dismiss();
        host.pick(screen, host.longPress(host.row(screen, 2)), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Archive Channel", host.shown(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        HttpServer archive = HttpServer.create(new InetSocketAddress("localhost", 8092), 0);
        archive.createContext("/", exchange -> {
            byte[] page = AndroidHost.serverFile("/7.html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        archive.start();
        try {
            // The server stops right after this pick, so the status checked below must already
            // have been fetched during it.
            host.pick(screen, host.longPress(host.row(screen, 2)), "Track info");
        } finally {
            archive.stop(0);
        }
        info = ShadowDialog.getLatestDialog();
        // Unlike the 404, the earlier connection failure was not remembered: a new request is made
        // and the status text appears.
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertTrue(host.shown(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online"));
    }
}
