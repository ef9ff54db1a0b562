/*
 * Passes a MetadataTask's outcome to the player: a finished status read goes to
 * Audio213204.showTrackInfo together with the item this listener was made for. Some failures also
 * store the stream url on the player. A network failure (-2) stores nothing.
 */
package net.mivorio.dev127586.app689033;

final class Audioplayer_1620253589_c428ec22cf_TrackLoadListener implements MetadataTask.LoadListener
{

    Audioplayer_1620253589_c428ec22cf_TrackLoadListener(final Audio213204 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(AudioResult result)
    {
        Audio213204.showTrackInfo(player, item, result);
    }

    @Override
    public final void onLoadError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the url; other codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            player.lastFailedUrl = url;
    }

    final Audio213204 player;
    private final AudioItem item;
}
