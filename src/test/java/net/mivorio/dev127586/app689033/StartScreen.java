/*
 * Launches one screen chosen by a system property, optionally taps a row first, and prints a text
 * picture of the result. The picture has the title, one line per row with a marker for the playing
 * row and the description in parentheses, and a now-playing line with the track title, times and
 * play or pause state. It asserts nothing and only reports.
 */
package net.mivorio.dev127586.app689033;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens a screen from the launcher through the host helper and
 * prints what it shows. Run it with mvn -B -q test -Dtest=StartScreen -Dscreen=Audio213204, with
 * -Dtap=N to tap row N first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Rule
    public final AndroidHost host = new AndroidHost();

    @Test
    public void start() throws ClassNotFoundException {
        String name = System.getProperty("screen", "Audio213204");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                "net.mivorio.dev127586.app689033." + name);
        Activity screen = host.launch(type, null).get();
        String tap = System.getProperty("tap");
        if (tap != null) {
            host.tap(screen, Integer.parseInt(tap));
        }
        StringBuilder shown = new StringBuilder("== " + screen.getTitle() + " ==\n");
        List<String> rows = host.rows(screen);
        for (int i = 0; i < rows.size(); i++) {
            View row = host.row(screen, i);
            String description = host.shown(row, R.id.description);
            // A visible play marker gives the row a leading ">". Other rows get spaces of the same
            // width so the titles line up.
            shown.append(row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(rows.get(i)).append(description.isEmpty() ? "" : "  (" + description + ")").append('\n');
        }
        shown.append("now playing: ").append(host.shown(screen, R.id.track_title))
                .append("  ").append(host.shown(screen, R.id.time_current))
                .append(" / ").append(host.shown(screen, R.id.time_total))
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [Pause]" : "  [Play]");
        System.out.println(shown);
    }
}
