package net.mivorio.dev127586.app689033;

final class RadioTrackInfoCallback implements TrackInfoListener {
	final  Radio223255 outer;
	final  AudioItem item;

   RadioTrackInfoCallback( Radio223255 outer,  AudioItem item)
{
    this.outer = outer;
    this.item  = item;
}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown; track fields are cleared first so nothing
		// from the previous track remains.
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.dropTrackInfoDialog();
		outer.showDialog(2);
	}
}
