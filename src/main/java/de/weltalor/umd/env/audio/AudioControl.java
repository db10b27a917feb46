package de.weltalor.umd.env.audio;

import android.media.AudioManager;

/**
 * The device's audio as the alarm uses it: the volume of a stream and the audio focus.
 */
public interface AudioControl {

    /**
     * @param streamType the stream, AudioManager.STREAM_...
     * @return the highest volume index of the stream
     */
    int getStreamMaxVolume(int streamType);

    /**
     * Sets the volume index of the stream.
     *
     * @param flags AudioManager.FLAG_... (0 for none)
     */
    void setStreamVolume(int streamType, int index, int flags);

    /**
     * Asks for the audio focus of the stream, so that other apps' sounds pause or duck.
     *
     * @param durationHint AudioManager.AUDIOFOCUS_GAIN...
     * @return true when the focus is granted
     */
    boolean requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint);

    /**
     * Gives the audio focus that the listener was granted back.
     */
    void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener);
}
