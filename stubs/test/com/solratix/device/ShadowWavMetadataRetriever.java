// The device's MediaMetadataRetriever under Robolectric, a stand-in: METADATA_KEY_DURATION is a PCM WAV file's
// duration in ms. WAV only; another file is refused as a device refuses a file it can't read.
package com.solratix.device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowWavMetadataRetriever {
    private WavFile wav;

    @Implementation
    protected void setDataSource(String path) {
        try {
            wav = WavFile.read(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? String.valueOf(wav.durationUs() / 1000) : null;
    }
}
