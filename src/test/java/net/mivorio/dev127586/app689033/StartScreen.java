package net.mivorio.dev127586.app689033;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
        RecyclerView list = screen.findViewById(R.id.recycler);
        String tap = System.getProperty("tap");
        if (tap != null) {
            list.getChildAt(Integer.parseInt(tap)).performClick();
            host.settle();
        }
        StringBuilder shown = new StringBuilder("== " + screen.getTitle() + " ==\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE ? " > " : "   ")
                    .append(text(row, R.id.title));
            String description = text(row, R.id.description);
            shown.append(description.isEmpty() ? "" : "  (" + description + ")").append('\n');
        }
        shown.append("now playing: ").append(text(screen.getWindow().getDecorView(), R.id.track_title))
                .append("  ").append(text(screen.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(screen.getWindow().getDecorView(), R.id.time_total))
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [Pause]" : "  [Play]");
        System.out.println(shown);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
