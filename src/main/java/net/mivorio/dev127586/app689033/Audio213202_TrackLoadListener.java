package net.mivorio.dev127586.app689033;

/**
 * Bound to one item: a finished status load is shown for it, and some failed loads remember their
 * url.
 */
final class Audio213202_TrackLoadListener
    implements MetadataTask.LoadListener
{

    final Audio213204 audio;
    final AudioItem item;

    @Override
    public final void onLoadComplete(AudioResult result)
    {
        // Forwards the metadata result for this item to the enclosing activity.
        Audio213204.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onLoadError(String url, int errorCode)
    {
        // Only statuses -3 and -1 keep the url as the last failed one; every other code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // Any earlier failed url is overwritten.
            audio.lastFailedUrl = url;
        }
    }

    Audio213202_TrackLoadListener(Audio213204 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
