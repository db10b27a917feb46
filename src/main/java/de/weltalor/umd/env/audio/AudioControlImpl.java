/*
 * Passes each AudioControl call on to the system audio service, which is looked up once when the
 * object is made, so the alarm code can work against the interface alone.
 */
package de.weltalor.umd.env.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * {@link AudioControl} over the device's AudioManager.
 */
public class AudioControlImpl implements AudioControl {

    private final AudioManager audioManager;

    public AudioControlImpl(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int getStreamMaxVolume(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    }

    @Override
    public void setStreamVolume(int streamType, int index, int flags) {
        audioManager.setStreamVolume(streamType, index, flags);
    }

    @Override
    public boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
        // Turns the service's result code into a boolean: only AUDIOFOCUS_REQUEST_GRANTED gives
        // true, and any other code gives false.
        return audioManager.requestAudioFocus(listener, streamType, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        audioManager.abandonAudioFocus(listener);
    }
}
