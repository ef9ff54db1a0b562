package net.mivorio.dev127586.app689033;

final class RadioAudioCallback implements MetadataTask.LoadListener {
	final  Radio223255 radio;
	final  AudioItem item;

   RadioAudioCallback( Radio223255 radio,  AudioItem item)
{
    this.radio = radio;
    this.item  = item;
}

	@Override
	public final void onLoadError(String url, int errorCode)
	{
		// Only results -3 and -1 store the URL as the track info text; others are ignored.
		if (errorCode == -3 ||
		    errorCode == -1) {
			radio.lastFailedUrl = url;
		}
	}

	@Override
	public final void onLoadComplete(AudioResult result)
	{
		radio.showTrackInfo(item, result);
	}
}
