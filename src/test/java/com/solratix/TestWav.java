/*
 * Builds the whole file in memory as a 44-byte little-endian RIFF header followed by the samples,
 * then writes it in one call and returns the same File.
 */
package com.solratix;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes a mono 16-bit PCM WAV at 8000 Hz: a square wave of each amplitude in turn, one second each. */
public class TestWav {
    public static File write(File file, int... amplitudes) throws IOException {
        int rate = 8000;
        // Each 16-bit sample takes two bytes, at 8000 samples a second, so two amplitudes give 2 *
        // 8000 * 2 = 32000 bytes.
        int dataSize = amplitudes.length * rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        for (int amplitude : amplitudes) {
            for (int i = 0; i < rate; i++) {
                // The sign flips every 20 samples, so one period is 40 samples: a 200 Hz square
                // wave at 8000 Hz.
                b.putShort((short) ((i / 20) % 2 == 0 ? amplitude : -amplitude));
            }
        }
        Files.write(file.toPath(), b.array());
        return file;
    }
}
