package net.mivorio.dev127586.app689033;

final class RadioAudioCallback implements MetadataTask.LoadListener {
	final  Radio223255 outer;
	final  AudioItem item;

   RadioAudioCallback( Radio223255 outer,  AudioItem item)
{
    this.outer = outer;
    this.item  = item;
}

	@Override
	public final void onLoadError(String url, int result)
	{
		// Only results -3 and -1 store the URL as the track info text; others are ignored.
		if (result == -3 ||
		    result == -1) {
			outer.lastFailedUrl = url;
		}
	}

	@Override
	public final void onLoadComplete(AudioResult result)
	{
		outer.showTrackInfo(item, result);
	}
}
