// The device's MediaCodec under Robolectric, a stand-in: Robolectric's own codec, which decides in configure()
// whether it runs with a callback, taking the callback up to start() as a device does. Its "audio/raw" decoder
// passes PCM through.
package com.solratix.device;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowCallbackMediaCodec extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 8192;

    @Implementation
    @Override
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(this, "isAsync", callback != null);
    }

    /** Registers the pass-through decoder; Robolectric forgets codecs after each test. */
    public static void addRawAudioDecoder() {
        addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }
}
