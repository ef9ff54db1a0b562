/*
 * Checks TrackAdapter inside a RecyclerView on a bare activity, using the Audio213204 row layout.
 * Playlists are built from titles alone. The tests read the bound row views directly: title
 * fallbacks, descriptions, the current row's marker and its icon for each player state, and the
 * index passed to the click listener.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TrackAdapter shows a playlist's rows the way the screens list their tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackAdapterTest {

    /**
     * Files are named track0.wav onwards and typed ASSET. Only the first track gets a description,
     * so an empty description can be checked on the rest.
     */
    private static Playlist list(String... titles) {
        String[] files = new String[titles.length];
        String[] descriptions = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "track" + i + ".wav";
            descriptions[i] = i == 0 ? "The first one" : "";
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder("rows", "rows").addTracks(files, titles, descriptions, types).build();
    }

    private static RecyclerView show(Playlist playlist, List<Integer> clicks) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Row clicks are recorded as indices in clicks. The menu callback does nothing.
        recycler.setAdapter(new TrackAdapter(activity, clicks::add, (menu, index) -> { }, playlist,
                R.layout.audio_list_row_audio213204));
        activity.setContentView(recycler);
        // Idling runs layout so the rows exist as children when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTitlesTrackNumbersAndTheCurrentRowsMarker() {
        Playlist playlist = list("Intro", "");
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.PlaybackState.Paused;
        List<Integer> clicks = new ArrayList<>();
        RecyclerView recycler = show(playlist, clicks);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Intro", text(first, R.id.title));
        assertEquals("The first one", text(first, R.id.description));
        // An empty title falls back to "Track" plus the one-based position, here 2. An empty
        // description hides its view.
        assertEquals("Track 2", text(second, R.id.title));
        assertEquals(View.GONE, second.findViewById(R.id.description).getVisibility());

        ImageView marker = first.findViewById(R.id.play_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The current row, index 0, shows the pause icon while paused. Other rows keep their
        // marker invisible but still in place.
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.play_marker).getVisibility());

        playlist.playerState = AudioService.PlaybackState.Stopped;
        // Rebinding after the state change swaps the icon to stop.
        recycler.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        marker = recycler.getChildAt(0).findViewById(R.id.play_marker);
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(marker.getDrawable()).getCreatedFromResId());

        second.performClick();
        assertEquals(List.of(1), clicks);
    }

    @Test
    public void aSingleUntitledTrackGetsTheDefaultTitle() {
        RecyclerView recycler = show(list(""), new ArrayList<>());
        // With a single track, an empty title becomes "Audio track" instead of "Track 1".
        assertEquals("Audio track", text(recycler.getChildAt(0), R.id.title));
    }
}
