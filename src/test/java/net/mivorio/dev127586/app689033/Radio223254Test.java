/*
 * Drives the Radio223254 screen as a user would, through row taps, long presses, menu items and
 * its play controls, checking the views as well as the AudioService behind them. Launching the
 * screen alone starts playing its first station. From there the tests switch station, open the
 * track-info dialog with the stream server's status, share a station, set repeat and shuffle, and
 * return after another screen has played a track.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Radio223254, the list of live streams, driven the way a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Radio223254Test {
    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void itOpensPlayingItsFirstStationAndPlaysPausesAndStops() {
        // Launching alone must start playback of the first row, Jazz Radio.
        Radio223254 screen = host.launch(Radio223254.class, null).get();
        assertEquals("Live Radio", screen.getTitle().toString());
        assertEquals(List.of("Jazz Radio", "News Radio"), host.rows(screen));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Jazz Radio", host.shown(screen, R.id.track_title));

        // Tapping row 1 changes both the shown title and the playing index.
        host.tap(screen, 1);
        assertEquals("News Radio", host.shown(screen, R.id.track_title));
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.pause).performClick();
        // Settling after each click lets the service act on it before its state is checked.
        host.settle();
        assertTrue(player.isPaused());
        // Once paused, the play button is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusForEachPickedStation() {
        Radio223254 screen = host.launch(Radio223254.class, null).get();
        host.pick(screen, host.longPress(host.row(screen, 0)), "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog joins its lines with the platform line separator, so the expected text is
        // built with it.
        String eol = System.getProperty("line.separator");
        // The title view puts the station name and the second line apart by a blank line; the
        // status lines come from the stream server.
        assertEquals("Jazz Radio" + eol + eol + "Evening Sonata, Op. 2", host.shown(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
                + "Max listeners: 100" + eol + "Bitrate: 128 kbps", host.shown(info.getWindow().getDecorView(), R.id.shoutcast_text));
        assertEquals("Live jazz around the clock", host.shown(info.getWindow().getDecorView(), R.id.description_text));
        info.dismiss();

        // Picking the second row must refresh the dialog for that station.
        host.pick(screen, host.longPress(host.row(screen, 1)), "Track info");
        assertEquals("Live news", host.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aFreshStartLeavesAnotherScreensTrackPlayingAndKeepsTheShuffle() {
        ActivityController<Radio223254> radio = host.launch(Radio223254.class, null);
        // Shuffle is switched on before the screen is destroyed.
        shadowOf(radio.get()).clickMenuItem(R.id.shuffle_mode_on);
        radio.pause().stop().destroy();
        ActivityController<Audio213204> audio = host.launch(Audio213204.class, null);
        // The Audio213204 screen is stopped, not destroyed, after starting its first track,
        // "Intro".
        host.tap(audio.get(), 0);
        audio.pause().stop();

        // A fresh launch must not take over: Intro keeps playing, and a station tapped afterwards
        // plays under the shuffle chosen earlier.
        Radio223254 screen = host.launch(Radio223254.class, null).get();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Intro", player.getCurrentItem().title);
        host.tap(screen, 1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    @Test
    public void theMenuSharesTheStationAndSetsRepeatAndShuffle() {
        Radio223254 screen = host.launch(Radio223254.class, null).get();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the station title and its stream URL.
        assertEquals("Listening to Jazz Radio " + AndroidHost.SERVER + "/live/jazz", share.getStringExtra(Intent.EXTRA_TEXT));

        // Menu choices change the very playlist object the service is playing.
        Playlist playing = host.service(AudioService.class).getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
    }
}
