package net.mivorio.dev127586.app689033;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: it sets the screen's layout and its toolbar, and hands the
 * toolbar's colour to the screen once the screen is built.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Whether a screen has a parent screen to go up to. A screen named in the list of top-level
     * screens has none. The answer is worked out once per checker.
     */
    public static class ThemeChecker {
        private Boolean parentReachable;

        public boolean hasParent(MivorioActivity activity, String style) {
            // Worked out on the first call only; the first activity passed decides the answer for
            // every later call on this checker.
            if (parentReachable == null) {
                parentReachable = !Arrays.asList(activity.getParentClassNamesArray())
                        .contains(activity.getClass().getSimpleName());
            }
            return parentReachable;
        }
    }

    /**
     * Adds a track's cache and playback entries to its context menu (groups 11 to 19): cache
     * entries for tracks that can be downloaded; pause, stop and restart only for the track the
     * service is playing from this screen's list.
     */
    protected static void addTrackEntries(ContextMenu menu, AudioItem track, int index, boolean playing) {
        // Cache entries need a cacheable track that is not a live stream; a null track still gets
        // play.
        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_play_cached);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
        // Play is offered for every track.
        menu.add(15, index, 0, R.string.audio_context_menu_play);
        if (playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called after the screen is built with the toolbar's colour and the colour for text on it;
     * -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, since isConnected answers false until init has run.
        NetworkState.init(this);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        // The up arrow shows only with the toolbar enabled and an action bar present.
        if (isToolbarEnabled() && toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The text colour is left to the screen, which reads it from the toolbar theme.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so coming back to a screen counts as another view.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // True when the superclass makes a menu or the caller asks for one to be shown.
        return super.onCreateOptionsMenu(menu) || showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen only when a parent is reachable; otherwise the superclass
        // handles it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
