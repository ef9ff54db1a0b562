/*
 * Takes the result of a tag lookup and fills the track info fields of an Audio213204 with it, then
 * removes dialog 3 and opens dialog 2. The title and description come from the AudioItem whatever
 * the result.
 */
package net.mivorio.dev127586.app689033;

final class Audio213202_TrackInfoReadyListener
    implements TrackInfoListener
{

    final Audio213204 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio213204.endTrackInfoRequest(audio);
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so no value from an earlier track stays in
        // the shared fields.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio213204.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        Audio213204.dropTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    Audio213202_TrackInfoReadyListener(Audio213204 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
