/*
 * Synthesises the ring-back tone and streams it to an AudioTrack on the voice-call stream. create
 * starts the track, and each play call appends the next chunk, picking up the cadence where the
 * previous call stopped.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Plays the ring-back tone (425 Hz, 1 s on, 3 s off) as 8 kHz 16-bit mono PCM, 100 ms a call.
 */
public final class RbtPlayer {

    private static final int SAMPLE_RATE = 8000;
    /**
     * 800 samples, which is 100 ms at 8 kHz.
     */
    private static final int CHUNK = SAMPLE_RATE / 10;
    /**
     * One cycle is 32000 samples, and the first 8000 (TONE) carry the tone.
     */
    private static final int CADENCE = SAMPLE_RATE * 4;
    private static final int TONE = SAMPLE_RATE;

    private final AudioTrack track;
    /**
     * Each 16-bit sample takes two bytes, so the buffer is 1600 bytes.
     */
    private final byte[] chunk = new byte[CHUNK * 2];
    private int position;

    private RbtPlayer(AudioTrack track) {
        this.track = track;
    }

    public static RbtPlayer create(SIPProvider provider) {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        track.play();
        return new RbtPlayer(track);
    }

    /** Writes the next 100 ms of the cadence. */
    public final void play() {
        for (int i = 0; i < CHUNK; i++, position = (position + 1) % CADENCE) {
            // Amplitude is 8000 of a possible 32767, and the sample is silent once position
            // reaches TONE.
            short sample = position < TONE
                    ? (short) (8000 * Math.sin(2 * Math.PI * 425 * position / SAMPLE_RATE)) : 0;
            // The low byte goes first, then the high byte.
            chunk[2 * i] = (byte) sample;
            chunk[2 * i + 1] = (byte) (sample >> 8);
        }
        track.write(chunk, 0, chunk.length);
    }
}
