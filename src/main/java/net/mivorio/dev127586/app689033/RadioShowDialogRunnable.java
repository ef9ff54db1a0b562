package net.mivorio.dev127586.app689033;

final class RadioShowDialogRunnable implements Runnable {
	final  Radio223255 radio;
	final  AudioItem item;

   RadioShowDialogRunnable( Radio223255 radio,  AudioItem item)
{
    this.radio = radio;
    this.item  = item;
}

	@Override
	public final void run()
	{
		// Same dialog switch as RadioTrackInfoCallback, but with every track field blank, showing
		// only the item's title and description.
		radio.removeDialog(3);
		radio.endTrackInfoRequest();
		radio.dropTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.scrollTrackInfoToTop();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
