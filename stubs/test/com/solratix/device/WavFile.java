// Part of the device's media stand-in under Robolectric: reads a PCM WAV file's format and samples for the shadows
// beside it. WAV only.
package com.solratix.device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

class WavFile {
    final int channelCount;
    final int sampleRate;
    final int frameSize;
    final byte[] data;

    private WavFile(int channelCount, int sampleRate, int frameSize, byte[] data) {
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.frameSize = frameSize;
        this.data = data;
    }

    static WavFile read(String path) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.remaining() < 12 || bytes.getInt(0) != 0x46464952 || bytes.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file: " + path); // "RIFF" .... "WAVE"
        }
        int channels = 0, rate = 0, frameSize = 0;
        for (int at = 12; at + 8 <= bytes.limit(); ) {
            int id = bytes.getInt(at), size = bytes.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                // The format code and bits per sample are never read, so a WAV file whose samples
                // are not PCM is not refused here.
                channels = bytes.getShort(at + 10);
                rate = bytes.getInt(at + 12);
                frameSize = bytes.getShort(at + 20);
            } else if (id == 0x61746164 && frameSize > 0) { // "data"
                byte[] data = new byte[Math.min(size, bytes.limit() - at - 8)];
                bytes.position(at + 8);
                bytes.get(data);
                return new WavFile(channels, rate, frameSize, data);
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException("no PCM data in " + path);
    }

    long frameCount() {
        return data.length / frameSize;
    }

    long durationUs() {
        return frameCount() * 1_000_000L / sampleRate;
    }
}
