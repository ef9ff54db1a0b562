package net.mivorio.dev127586.app689033;

final class Audioplayer_1620253589_c428ec22cf$16 implements MetadataTask.LoadListener
{

    Audioplayer_1620253589_c428ec22cf$16(final Audio213204 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoadComplete(AudioResult audioresult)
    {
        // Passes the loaded result, together with the item this listener was made for, back to the
        // player.
        Audio213204.showTrackInfo(player, item, audioresult);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if(i == -3 || i == -1)
            player.lastBadHtml = s;
    }

    final Audio213204 player;
    private final AudioItem item;
}
