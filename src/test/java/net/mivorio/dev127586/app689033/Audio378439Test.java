/*
 * Tests Audio378439, a screen of server tracks, through the AndroidHost rule. They check that its
 * list is written to a file and loaded again on a later start, refreshed from the menu, played by
 * tapping rows, and described in track-info dialogs. The tests share only the rule, and each
 * launches its own screen.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Audio378439, the expandable list of files, driven the way a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio378439Test {
    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void itsListIsExpandedSavedLoadedAndRefreshed() throws InterruptedException {
        ActivityController<Audio378439> first = host.launch(Audio378439.class, null);
        assertEquals("Server Songs", first.get().getTitle().toString());
        assertEquals(List.of("Morning", "Evening"), host.rows(first.get()));
        // The first start writes the list to Audio378439_playlist.json in the app's file storage.
        assertTrue(host.app.getFileStreamPath("Audio378439_playlist.json").exists());
        first.pause().stop().destroy();

        // A second start loads the saved list.
        Audio378439 screen = host.launch(Audio378439.class, null).get();
        assertEquals(List.of("Morning", "Evening"), host.rows(screen));

        // Refresh fetches the list again, with the spinner on the refresh item meanwhile.
        assertNotNull(host.refreshing(screen));
        // After the refresh, the refresh item's action view is cleared again, the stored status
        // reads SAVED and the same two rows remain.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio378439_PlaylistManager.readStatus(host.app));
        assertEquals(List.of("Morning", "Evening"), host.rows(screen));
    }

    @Test
    public void aTappedRowPlaysAndTheMenuSetsRepeatAndShuffle() {
        Audio378439 screen = host.launch(Audio378439.class, null).get();
        host.tap(screen, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Here the tapped server track plays as a stream.
        assertTrue(player.isStreaming());
        assertEquals("Evening", host.shown(screen, R.id.track_title));

        // These menu items set the modes directly on the service's playlist, with no indicator
        // clicks in between.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    @Test
    public void thePausedClockBlinksOnlyWhileTheScreenShows() {
        ActivityController<Audio378439> controller = host.launch(Audio378439.class, null);
        host.tap(controller.get(), 0);
        // Pauses by clicking the pause view directly, then settles the host before the blink
        // check.
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.blinksOnlyWhileShown(controller));
    }

    @Test
    public void trackInfoOnTwoRowsInTurnShowsTheSecondRowsTags() {
        Audio378439 screen = host.launch(Audio378439.class, null).get();
        host.pick(screen, host.longPress(host.row(screen, 0)), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Server Band", host.shown(info.getWindow().getDecorView(), R.id.artist_text));
        info.dismiss();

        host.pick(screen, host.longPress(host.row(screen, 1)), "Track info");
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Evening", host.shown(shown, R.id.title_text));
        // A track with no artist tag shows an empty artist field, not the artist of the row opened
        // before it.
        assertEquals("", host.shown(shown, R.id.artist_text));
    }
}
