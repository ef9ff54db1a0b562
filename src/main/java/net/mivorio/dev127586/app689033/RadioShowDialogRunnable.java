package net.mivorio.dev127586.app689033;

final class RadioShowDialogRunnable implements Runnable {
	final  Radio223255 outer;
	final  AudioItem item;

   RadioShowDialogRunnable( Radio223255 outer,  AudioItem item)
{
    this.outer = outer;
    this.item  = item;
}

	@Override
	public final void run()
	{
		// Same dialog switch as RadioTrackInfoCallback, but with every track field blank, showing
		// only the item's title and description.
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.dropTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
