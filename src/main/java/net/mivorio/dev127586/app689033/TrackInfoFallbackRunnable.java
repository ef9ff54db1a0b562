package net.mivorio.dev127586.app689033;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio213204 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio213204 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio213204.endTrackInfoRequest(audio);
        // The dialog is dropped before the fields are filled here, while the loaded-info path drops
        // it after filling them.
        Audio213204.dropTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        // This fallback shows the item's own title and description and leaves every loaded field
        // blank.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio213204.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
