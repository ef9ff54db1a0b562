/*
 * Tests Audio213204 under Robolectric, using the AndroidHost rule to launch it, tap and long-press
 * rows, click controls and menu items. The tests then check titles, row markers, toasts, dialogs
 * and the state held by AudioService and AudioCacheService. Each test starts from open(), which
 * keeps the ActivityController in the controller field so later steps can pause, stop, destroy or
 * recreate that same screen. Several tests destroy the screen and launch it again to check what
 * carries over, such as shuffle and repeat modes and the track the service goes on playing.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio213204 driven the way a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio213204Test {
    /**
     * Address of the track behind row index 2; the download test uses it as the key for the cache
     * path and the downloaded state after picking Download on that row.
     */
    private static final String REMOTE = AndroidHost.SERVER + "/audio/remote.wav";

    @Rule
    public final AndroidHost host = new AndroidHost();

    /**
     * Set by open() and read by the tests that drive the screen's lifecycle, so open() must run
     * before controller is used.
     */
    private ActivityController<Audio213204> controller;

    /**
     * Launches Audio213204 with a null intent and stores its controller. Calling it again replaces
     * the stored controller, as the restart test does after destroying the first screen.
     */
    private Audio213204 open() {
        controller = host.launch(Audio213204.class, null);
        return controller.get();
    }

    /**
     * Returns the resource id the row's play-marker drawable was created from when the marker is
     * visible, and 0 when it is not. Tests can then compare the result with drawable ids and use 0
     * to mean no marker.
     */
    private int marker(Activity screen, int index) {
        ImageView marker = host.row(screen, index).findViewById(R.id.play_marker);
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Clicks the view with the given id, then calls host.settle() so that the assertions which
     * follow come after that step.
     */
    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as not showing.
     */
    private static boolean showing(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensFromTheLauncherWithItsTitleRowsAndControls() {
        Audio213204 screen = open();
        assertEquals("Sample Sounds", screen.getTitle().toString());
        assertEquals(List.of("Intro", "Quiet Moment", "Remote Song"), host.rows(screen));
        assertEquals("A bundled track", host.shown(host.row(screen, 0), R.id.description));
        // Row 1 has no description, so its description view is GONE rather than blank.
        assertEquals(View.GONE, host.row(screen, 1).findViewById(R.id.description).getVisibility());
        // Before any tap, the bar shows no track and a zero clock, with play offered and pause
        // hidden.
        assertEquals("No track", host.shown(screen, R.id.track_title));
        assertEquals("0:00", host.shown(screen, R.id.time_current));
        assertTrue(showing(screen, R.id.play));
        assertFalse(showing(screen, R.id.pause));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowIt() {
        Audio213204 screen = open();
        host.tap(screen, 1);
        // Only the tapped row carries a marker, and row 0 reads 0 from marker().
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(screen, 1));
        assertEquals(0, marker(screen, 0));
        assertEquals("Quiet Moment", host.shown(screen, R.id.track_title));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", host.shown(screen, R.id.time_total));
        assertTrue(showing(screen, R.id.pause));

        // Pausing swaps the button back to play and changes row 1's marker to the pause drawable,
        // so the marker follows play state and not just the current row.
        click(screen, R.id.pause);
        assertTrue(showing(screen, R.id.play));
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(screen, 1));
        click(screen, R.id.play);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertTrue(showing(screen, R.id.pause));

        // From row 1, next reaches row 2, and two prevs step back through row 1 to row 0, Intro.
        click(screen, R.id.next);
        assertEquals("Remote Song", host.shown(screen, R.id.track_title));
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(screen, 2));
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertEquals("Intro", host.shown(screen, R.id.track_title));
    }

    @Test
    public void thePausedClockBlinksOnlyWhileTheScreenShows() {
        Audio213204 screen = open();
        host.tap(screen, 0);
        click(screen, R.id.pause);
        // The check is handed the controller, not just the screen, which is why open() keeps it in
        // a field.
        assertTrue(host.blinksOnlyWhileShown(controller));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        Audio213204 screen = open();
        // One click on shuffle turns it on, and one click on repeat goes to repeat-one, as both
        // the toast and the repeat_one drawable show.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The modes are read from the playlist the service holds after a tap on the new screen, so
        // they must have outlived the destroyed one.
        controller.pause().stop().destroy();
        screen = open();
        host.tap(screen, 0);
        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);

        // The menu items change the modes on that same playlist object, so the held reference
        // shows the change.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        // From ALL_TRACKS, one click on the repeat indicator turns repeat off.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfEachPickedAssetTrack() {
        Audio213204 screen = open();
        // Track info is reached by long-pressing a row and picking the named item from its context
        // menu.
        host.pick(screen, host.longPress(host.row(screen, 0)), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View shown = info.getWindow().getDecorView();
        assertEquals("Intro", host.shown(shown, R.id.title_text));
        assertEquals("Mivorio Ensemble", host.shown(shown, R.id.artist_text));
        assertEquals("Sample Sounds", host.shown(shown, R.id.album_text));
        assertEquals("2019", host.shown(shown, R.id.year_text));
        // For this bundled track the dialog's shoutcast section stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        info.dismiss();

        // A second row opened after the first dialog shows its own tags, not those left over from
        // row 0.
        host.pick(screen, host.longPress(host.row(screen, 1)), "Track info");
        shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Quiet Moment", host.shown(shown, R.id.title_text));
        assertEquals("Mivorio Duo", host.shown(shown, R.id.artist_text));

        // A progress dialog with no request left behind ends in the error toast.
        screen.showDialog(3);
        host.settle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsFirst() {
        // Write-settings access starts in the errored mode, so the screen has to send the user to
        // the system settings page first.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio213204 screen = open();
        host.pick(screen, host.longPress(host.row(screen, 0)), "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the explanation dialog should start the manage-write-settings activity for a
        // result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result is delivered, so the screen goes on to ask for
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is applied to the app before the callback, so any permission check the screen
        // makes then agrees with the granted result.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals("Intro is now your ringtone", ShadowToast.getTextOfLatestToast());
        // A default ringtone URI exists once both permissions are granted.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theRemoteTrackIsDownloadedAndDeletedFromTheContextMenu() {
        // The service holds another screen's list, so it loads this screen's list to play.
        Audio378439 other = host.launch(Audio378439.class, null).get();
        // Playing a row and then stopping from the menu leaves the service holding Audio378439's
        // list.
        host.tap(other, 0);
        shadowOf(other).clickMenuItem(R.id.stop);
        Audio213204 screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.pick(screen, host.longPress(host.row(screen, 2)), "Download");
        // The copy's location comes from cache.getPath(REMOTE), so the file check and isDownloaded
        // refer to the same track.
        File copy = new File(cache.getPath(REMOTE));
        assertTrue(copy.exists());
        assertTrue(cache.isDownloaded(REMOTE));

        host.pick(screen, host.longPress(host.row(screen, 2)), "Download and play");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Once the track is downloaded, the service plays it without streaming.
        assertFalse(player.isStreaming());
        assertEquals("Remote Song", host.shown(screen, R.id.track_title));

        // Deleting removes both the file and the downloaded state.
        host.pick(screen, host.longPress(host.row(screen, 2)), "Delete download");
        assertFalse(copy.exists());
        assertFalse(cache.isDownloaded(REMOTE));
    }

    @Test
    public void theMenuGoesToTheCurrentTrackAndStops() {
        Audio213204 screen = open();
        // With nothing played yet, going to the current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        host.tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        // After stop, the play button shows again and row 0 keeps a marker, which is now the stop
        // drawable.
        assertTrue(host.service(AudioService.class).isStopped());
        assertTrue(showing(screen, R.id.play));
        assertEquals(R.drawable.ic_stop_black_24dp, marker(screen, 0));
    }

    @Test
    public void theScreenComesBackAfterARecreate() {
        open();
        // The tap goes through controller.get(), and the screen is fetched again after recreate,
        // because recreating gives a new activity instance.
        host.tap(controller.get(), 1);
        controller.recreate();
        host.settle();
        Audio213204 screen = controller.get();
        assertEquals("Quiet Moment", host.shown(screen, R.id.track_title));
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(screen, 1));
        assertTrue(showing(screen, R.id.pause));
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() {
        Audio213204 screen = open();
        host.tap(screen, 0);
        controller.pause().stop().destroy();

        // The content intent of the service's last foreground notification is used to launch a new
        // screen after the first one was destroyed.
        Intent reopen = shadowOf(shadowOf(host.service(AudioService.class)).getLastForegroundNotification()
                .contentIntent).getSavedIntent();
        screen = host.launch(Audio213204.class, reopen).get();
        // The relaunched screen sees the fromNotification extra and shows the track still playing,
        // with pause offered.
        assertTrue(screen.getIntent().getBooleanExtra("fromNotification", false));
        assertEquals("Intro", host.shown(screen, R.id.track_title));
        assertTrue(showing(screen, R.id.pause));
    }
}
