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
		// Only error codes -3 and -1 mark the URL as failed; after a network error it is tried again.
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
