/*
 * Fills Audio213204's track-info fields from a delivered TrackInfo and the captured AudioItem,
 * then closes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev127586.app689033;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio213204 audio;
    final AudioItem item;

    TrackInfoReadyListener(final Audio213204 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio213204.endTrackInfoRequest(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null; title
        // and description always come from the AudioItem.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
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
}
