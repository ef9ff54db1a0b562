/*
 * Runnable that closes dialog 3, ends the pending track-info request and opens dialog 2 with only
 * the item's own title and description. It leaves the artist, album, year and shoutcast fields
 * empty. It writes those fields straight onto the player before the dialog is shown.
 */
package net.mivorio.dev127586.app689033;

final class Audioplayer_1620253589_c428ec22cf_TrackInfoFallbackRunnable
    implements Runnable
{

    Audioplayer_1620253589_c428ec22cf_TrackInfoFallbackRunnable(final Audio213204 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audio213204.endTrackInfoRequest(player);
        Audio213204.dropTrackInfoDialog(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // Same sequence as the listener case, except dropTrackInfoDialog runs before the fields are filled
        // rather than after.
        Audio213204.scrollTrackInfoToTop(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final Audio213204 player;
    private final AudioItem item;
}
