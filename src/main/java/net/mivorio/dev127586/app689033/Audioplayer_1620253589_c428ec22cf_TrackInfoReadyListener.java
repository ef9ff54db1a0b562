/*
 * Listener that receives the looked-up details for one item and shows them in dialog 2 after
 * closing dialog 3 and ending the request. Title and description always come from the item.
 * Artist, album and year come from the result, and shoutcast is always blank.
 */
package net.mivorio.dev127586.app689033;

final class Audioplayer_1620253589_c428ec22cf_TrackInfoReadyListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audio213204.endTrackInfoRequest(player);
        player.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values left from an earlier track never
        // appear.
        if(trackInfo != null)
        {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audio213204.scrollTrackInfoToTop(player);
        player.showingTrackInfo = true;
        Audio213204.dropTrackInfoDialog(player);
        player.showDialog(2);
    }

    final Audio213204 player;
    private final AudioItem item;

    Audioplayer_1620253589_c428ec22cf_TrackInfoReadyListener(final Audio213204 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
}
