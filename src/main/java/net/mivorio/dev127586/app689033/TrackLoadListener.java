/*
 * Receives metadata load callbacks for one AudioItem: a finished load goes to
 * Audio213204.showTrackInfo, and some failures record their url.
 */
package net.mivorio.dev127586.app689033;

final class TrackLoadListener implements MetadataTask.LoadListener {
    final Audio213204 audio;
    final AudioItem item;

    TrackLoadListener(final Audio213204 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url; other errors leave lastFailedUrl
        // unchanged.
        if (errorCode == -3 || errorCode == -1)
            audio.lastFailedUrl = url;
    }

    @Override
    public final void onLoadComplete(AudioResult result) {
        // Passes the item captured at construction, so the result is shown for the track it was
        // requested for.
        Audio213204.showTrackInfo(audio, item, result);
    }
}
