package net.mivorio.dev127586.app689033;

/**
 * Listener for metadata loading of one track; it passes the result to the owning screen's track
 * info dialog.
 */
final class AudioItemCallback implements MetadataTask.LoadListener
{
    final AudioItem item;
    final Audio378439 owner;


    AudioItemCallback(Audio378439 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadError(String url, int errorCode)
    {
        // Only error codes -3 and -1 record the url as the last failed URL; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastFailedUrl = url;
        }
    }

    @Override
    public final void onLoadComplete(AudioResult result)
    {
        owner.showTrackInfoDialog(this.item, result);
    }
}
