package net.mivorio.dev127586.app689033;

final class Audioplayer_1620253589_c428ec22cf$18
    implements Runnable
{

    Audioplayer_1620253589_c428ec22cf$18(final Audioplayer_1620253589_c428ec22cf player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback path without metadata: only title and description from the item are shown and
        // the other fields are cleared.
        player.removeDialog(3);
        Audioplayer_1620253589_c428ec22cf.access$5400(player);
        Audioplayer_1620253589_c428ec22cf.access$5600(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // Same sequence as the listener case, except access$5600 runs before the fields are filled
        // rather than after.
        Audioplayer_1620253589_c428ec22cf.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final Audioplayer_1620253589_c428ec22cf player;
    private final AudioItem item;
}
