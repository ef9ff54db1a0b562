/*
 * Requests and releases audio focus for the music stream through the system AudioManager, and
 * turns its focus-change events into calls on an AudioFocusCallback. The constructor looks up the
 * AudioManager and stores the callback. The older request and abandon calls pass this same
 * instance as the listener, so focus changes arrive in onAudioFocusChange. The AudioFocusRequest
 * overloads, for API 26 and up, hand the request straight to the AudioManager.
 */
package net.mivorio.dev127586.app689033;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
	AudioFocusCallback listener;
	AudioManager audioManager;

    @SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
                .abandonAudioFocus(this));
	}

    @SuppressWarnings("deprecation")
	public boolean requestFocus(int focusLevel) {
		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        focusLevel));
	}

	@TargetApi(Build.VERSION_CODES.O)
	public boolean requestFocus(AudioFocusRequest request) {
		if (request != null) {
			int result = audioManager.requestAudioFocus(request);
			// A delayed grant also counts as success, because the system hands the focus over
			// later instead of refusing it.
			return ((result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) || (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED));
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public boolean abandonFocusRequest(AudioFocusRequest request) {
		// A null request returns false without calling the AudioManager.
		return (request != null) && (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
                .abandonAudioFocusRequest(request));
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (listener == null) {
			return;
		}
		// Any other focus-change code, such as the transient gain variants, is ignored.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// signal that the audio focus was gained
				listener.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// A transient loss is reported like a permanent one, so the callback cannot tell the
			// two apart.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// audio focus was lost and ducking is not allowed
				listener.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// audio focus was lost, but it's possible to duck (i.e.: play
				// quietly)
				listener.onFocusLost(true);
				break;
		}
	}

	public AudioFocusManager(Context context, AudioFocusCallback theListener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = theListener;
	}
}
