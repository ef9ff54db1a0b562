/*
 * Fills the track info fields of an Audio213204 from one AudioItem without any tag lookup. It
 * first removes dialog 3 and ends the pending request, then opens dialog 2.
 */
package net.mivorio.dev127586.app689033;

final class Audio213202_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio213204 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fallback path that shows dialog 2 with only the title and description, leaving the other
        // fields blank.
        audio.removeDialog(3);
        Audio213204.endTrackInfoRequest(audio);
        Audio213204.dropTrackInfoDialog(audio);
        // Artist, album, year and shoutcast are blanked so no value from an earlier track is left
        // in those shared fields.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio213204.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio213202_TrackInfoFallbackRunnable(Audio213204 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
