/*
 * Drives AudioCacheService through its start intents and checks four things: the broadcasts it
 * sends, the item states it keeps, the files it writes and the cache file it saves. Downloads come
 * from the sample server behind AndroidHost. setUp binds the service to audio_cache.dat and only
 * then starts recording the seven AudioCache broadcasts, so each test sees just the action names
 * raised after that point. Tests that need a download in flight hold the server's answers, deliver
 * the queued start intents one at a time and release the answers afterwards. The others let
 * host.startService run the work through before asserting. Some tests read cache files back with a
 * fresh AudioCacheMap to check what reached storage.
 */
package net.mivorio.dev127586.app689033;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio cache by its services' intents, downloading from the sample server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name below is this package name plus a suffix, as in
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PREFIX = "net.mivorio.dev127586.app689033.";
    /**
     * The track most tests download; the first test expects it to arrive as 8128 bytes.
     */
    private static final String SONG = AndroidHost.SERVER + "/audio/remote.wav";

    @Rule
    public final AndroidHost host = new AndroidHost();

    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        cache = host.service(AudioCacheService.class);
        // Selecting the cache file queues work of its own, and settling lets that work finish
        // before recording starts.
        cache.setCurrent("audio_cache.dat");
        host.settle();
        // Because recording starts after the settle, exact-order assertions such as DOWNLOADING,
        // DOWNLOADED, SAVED are not disturbed by broadcasts from the initial load.
        broadcasts = host.record(PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
                PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.DELETED",
                PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED");
    }

    private void download(String url) {
        // The URL travels in extra.FROM_URI; host.startService runs the intent through, so callers
        // assert on the outcome right after.
        host.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the text after the last dot, so "….AudioCache.broadcast.DOWNLOADED"
            // becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Loads a cache file into a new map, apart from the running service, so a test checks what was
     * actually written rather than what is held in memory.
     */
    private static AudioCacheMap read(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(org.robolectric.RuntimeEnvironment.getApplication(), fileName, new DownloadTask());
        return map;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDiskAndTheMapSaved() throws IOException {
        // The first PROGRESS broadcast already reports 8128, the whole file, which the next
        // assertions also find on disk.
        List<Intent> progress = host.record(PREFIX + "FileDownloader.broadcast.PROGRESS");
        download(SONG);
        // SAVED comes last, so the map is written only after the download has finished.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals(8128L, progress.get(0).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        File file = new File(cache.getPath(SONG));
        assertEquals(8128, file.length());
        // The item's fileName, resolved through getFilePath, must name the same absolute file that
        // getPath gives for the URL.
        assertEquals(file.getAbsolutePath(), cache.getFilePath(cache.getItem(SONG).fileName));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The saved file must hold the entry as downloaded, with the same absolute path.
        AudioCacheMap saved = read("audio_cache.dat");
        assertTrue(saved.isDownloaded(SONG));
        assertEquals(file.getAbsolutePath(), saved.getPath(SONG));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() {
        // The server answers this path with a page rather than audio; the service must mark the
        // item ERROR and leave neither a partial file nor a downloaded entry.
        String page = AndroidHost.SERVER + "/7.html";
        download(page);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertTrue(actions().contains("ERROR"));
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(cache.isDownloaded(page));
    }

    /** Starts the download of SONG, whose answer the server holds back until released. */
    private void startHeldDownload() throws InterruptedException {
        // Two start intents are delivered by hand: the DOWNLOAD itself and a further one the
        // service starts while handling it. awaitHeldRequest then waits until the request has
        // reached the server, so the download is running when this returns.
        host.holdResponses();
        // Started through host.app rather than host.startService, so the intent is only queued and
        // the test decides when it is delivered.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", SONG));
        host.deliver(host.nextStartedService());
        host.deliver(host.nextStartedService());
        host.awaitHeldRequest();
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        startHeldDownload();
        // The cancel queues another start intent, which is delivered before the answer is
        // released, so the download meets the cancel while it is still running.
        cache.cancelDownload(SONG);
        host.deliver(host.nextStartedService());
        host.releaseResponses();
        host.settle();
        // Even though the server then sends the whole answer, the item must end CANCELLED with no
        // file.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(SONG).state);
        assertFalse(cache.isDownloaded(SONG));
        assertFalse(new File(cache.getPath(SONG)).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadStartsNoDownloadOfItsOwn() throws InterruptedException {
        String other = AndroidHost.SERVER + "/audio/morning.wav";
        startHeldDownload();
        // The second track is queued behind the held download; its start intent is delivered, and
        // the cancel that follows must drop it without starting a download for it.
        cache.downloadItem(other);
        host.deliver(host.nextStartedService());
        cache.cancelDownload(other);
        host.deliver(host.nextStartedService());
        host.releaseResponses();
        host.settle();
        // The cancelled queued item raises no ERROR, and the held first download still finishes
        // DOWNLOADED.
        assertFalse(actions().contains("ERROR"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertFalse(cache.getItem(other).state == CacheItem.CacheState.ERROR);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        download(SONG);
        File file = new File(cache.getPath(SONG));
        // DELETE removes the file and puts the item back to READY rather than dropping it from the
        // map.
        host.startService(new Intent(PREFIX + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", SONG));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(SONG).state);
        assertTrue(actions().contains("DELETED"));
    }

    @Test
    public void theCacheComesBackAfterARestart() {
        download(SONG);
        // Destroying the service and putting null under audio_cache.dat means the restarted
        // instance has to rebuild its state from the saved file.
        host.destroy(AudioCacheService.class);
        AudioCacheService.putCache("audio_cache.dat", null);

        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.setCurrent("audio_cache.dat");
        host.settle();
        assertTrue(restarted.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(SONG).state);

        // The progress change marks the map as changed, so a SAVE_CACHE with ONLY_IF_CHANGED must
        // still write it and broadcast SAVED.
        restarted.setProgress(SONG, 1200);
        host.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertEquals("SAVED", actions().get(actions().size() - 1));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws InterruptedException {
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        cache.setProgress(SONG, 100);
        // deliver starts the save without waiting; the short sleep lets it begin, so the second
        // setProgress lands while that save is running.
        host.deliver(save);
        Thread.sleep(5);
        cache.setProgress(SONG, 1200);
        host.settle();
        // After the first save settles, only the change made during it is unsaved; the next save
        // must still see it as changed and broadcast SAVED exactly once.
        broadcasts.clear();
        host.startService(save);
        assertEquals(List.of("SAVED"), actions());
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws IOException {
        // Builds another screen's cache file holding one QUEUED entry.
        AudioCacheMap old = new AudioCacheMap();
        old.setState(AndroidHost.SERVER + "/audio/morning.wav", CacheItem.CacheState.QUEUED);
        old.save(host.app, "Audio213204_cache.dat", new DownloadTask());

        // Merging copies the QUEUED entry into the current map, deletes the old file and
        // broadcasts LOADED.
        cache.mergeAndDelete("Audio213204_cache.dat");
        host.settle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(AndroidHost.SERVER + "/audio/morning.wav").state);
        assertFalse(host.app.getFileStreamPath("Audio213204_cache.dat").exists());
        assertTrue(actions().contains("LOADED"));

        // A second merge of the file, now gone, must start no service at all.
        cache.mergeAndDelete("Audio213204_cache.dat");
        assertEquals(null, host.peekStartedService());
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws IOException {
        // The updater writes to other.dat rather than the current cache file, and must broadcast
        // SAVED exactly once; the entry is then read back with its given path and DOWNLOADED
        // state.
        List<Intent> saved = host.record(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        host.startService(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(PREFIX + "extra.KEY", SONG)
                .putExtra(PREFIX + "extra.PATH", "/music/remote.wav"));
        assertEquals(1, saved.size());
        AudioCacheMap other = read("other.dat");
        assertTrue(other.isDownloaded(SONG));
        assertEquals("/music/remote.wav", other.getPath(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(SONG));
    }

    @Test
    public void downloadOfACachedTrackLeavesNoNotificationBehind() {
        download(SONG);
        broadcasts.clear();
        // A repeat download of a cached track raises only ALREADY_IN_CACHE and still leaves the
        // service out of the foreground.
        download(SONG);
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
