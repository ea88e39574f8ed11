// The device's MediaExtractor under Robolectric, a stand-in: opens a PCM WAV file by its path and gives its one
// "audio/raw" track in samples of 1024 frames, with real sample times, advance() and seekTo(). WAV only.
package com.solratix.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class ShadowWavMediaExtractor {
    private static final int FRAMES_PER_SAMPLE = 1024;
    private WavFile wav;
    private long frame;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        wav = WavFile.read(path);
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channelCount);
        format.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (frame >= wav.frameCount()) return -1;
        int size = (int) Math.min(FRAMES_PER_SAMPLE, wav.frameCount() - frame) * wav.frameSize;
        buffer.position(offset);
        buffer.put(wav.data, (int) frame * wav.frameSize, size);
        buffer.position(offset);
        buffer.limit(offset + size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return frame < wav.frameCount() ? frame * 1_000_000L / wav.sampleRate : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return frame < wav.frameCount() ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        frame += FRAMES_PER_SAMPLE;
        return frame < wav.frameCount();
    }

    // every frame of PCM is a sync point, so each mode lands on the frame at timeUs
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        frame = Math.min(timeUs * wav.sampleRate / 1_000_000L, wav.frameCount());
    }

    @Implementation
    protected void release() {
    }
}
