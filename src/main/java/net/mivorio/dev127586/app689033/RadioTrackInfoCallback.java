package net.mivorio.dev127586.app689033;

final class RadioTrackInfoCallback implements TrackInfoListener {
	final  Radio223255 radio;
	final  AudioItem item;

   RadioTrackInfoCallback( Radio223255 radio,  AudioItem item)
{
    this.radio = radio;
    this.item  = item;
}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown; the pending request is ended first and
		// every track field is set, so nothing from the previous track remains.
		radio.removeDialog(3);
		radio.endTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.scrollTrackInfoToTop();
		radio.showingTrackInfo = true;
		radio.dropTrackInfoDialog();
		radio.showDialog(2);
	}
}
