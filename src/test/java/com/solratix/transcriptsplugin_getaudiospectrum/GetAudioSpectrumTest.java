/*
 * Runs GetAudioSpectrum and AudioDecoderVolume on WAV files written by TestWav, calling
 * ShadowCallbackMediaCodec.addRawAudioDecoder before each test. Results arrive from decoding
 * threads, so the tests wait on a bounded queue with timeouts. The checks compare volumes against
 * amplitude, expect a failed result for a missing file, and expect no result at all after stop or
 * destroy.
 */
package com.solratix.transcriptsplugin_getaudiospectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.solratix.TestWav;
import com.solratix.device.ShadowCallbackMediaCodec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Decodes WAV files through the device's media stand-in (stubs/test). */
@RunWith(RobolectricTestRunner.class)
public class GetAudioSpectrumTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test expects one or two items, well within the capacity of 10; poll with a timeout lets
     * a test wait for values posted from another thread.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() {
        ShadowCallbackMediaCodec.addRawAudioDecoder();
    }

    @Test
    public void sayHiCallsBackWithTheName() {
        assertEquals("这是原生返回数据", new GetAudioSpectrum().sayHi("you", results::add));
        // The callback must get a JSONObject whose "re" value joins "hi GetAudioSpectrum" and the
        // name with no space between them.
        assertEquals("hi GetAudioSpectrumyou", ((JSONObject) results.poll()).getString("re"));
    }

    @Test
    public void volumesOfALoudStretchAreHigherThanOfAQuietOne() throws Exception {
        // One second loud at 10000, then one second quiet at 100, so early volumes must be high
        // and late ones low.
        File wav = TestWav.write(tmp.newFile("a.wav"), 10000, 100);
        new GetAudioSpectrum().startGetAudioVolInfo(0, 20, wav.getPath(), results::add);

        JSONObject result = (JSONObject) results.poll(10, TimeUnit.SECONDS);
        assertEquals(true, result.get("success"));
        List<Integer> volumes = (List<Integer>) result.get("volumeArray");
        // The count must be above 10 and at most 20, the value of the second argument.
        assertTrue(volumes.size() > 10 && volumes.size() <= 20);
        // The exact values 80 and 40 fix the volume scale for amplitudes 10000 and 100.
        assertEquals(80, (int) volumes.get(1));
        assertEquals(40, (int) volumes.get(volumes.size() - 2));
    }

    @Test
    public void aFileThatCannotBeOpenedGivesAFailedResult() throws Exception {
        new GetAudioSpectrum().startGetAudioVolInfo(0, 20, new File(tmp.getRoot(), "none.wav").getPath(), results::add);
        assertEquals(false, ((JSONObject) results.poll(10, TimeUnit.SECONDS)).get("success"));
    }

    @Test
    public void decodingOnAPlainThreadGivesTheSameKindOfResult() throws Exception {
        File wav = TestWav.write(tmp.newFile("a.wav"), 100, 10000);
        List<Integer> volumes = new ArrayList<>();
        // The listener receives a list of volumes and a done flag; each list is appended to
        // volumes and each flag is queued.
        new AudioDecoderVolume(wav.getPath(), 20, (list, done) -> {
            volumes.addAll(list);
            results.add(done);
        }).star(false);

        assertEquals(true, results.poll(10, TimeUnit.SECONDS));
        // The order is reversed from the earlier test, quiet first, so the last volume must exceed
        // the second by more than 20.
        assertTrue(volumes.get(1) + 20 < volumes.get(volumes.size() - 1));
    }

    @Test
    public void noResultArrivesAfterStopOrDestroy() throws Exception {
        int[] amplitudes = new int[30];
        java.util.Arrays.fill(amplitudes, 5000);
        // Thirty one-second stretches give 30 * 8000 * 2 = 480000 bytes of samples.
        File wav = TestWav.write(tmp.newFile("long.wav"), amplitudes);
        GetAudioSpectrum stopped = new GetAudioSpectrum();
        GetAudioSpectrum destroyed = new GetAudioSpectrum();
        stopped.startGetAudioVolInfo(0, 5000, wav.getPath(), results::add);
        stopped.stopGetRecorderData();
        destroyed.startGetAudioVolInfo(0, 5000, wav.getPath(), results::add);
        destroyed.destroy();

        // Neither instance may deliver anything, not even a failure result, within 2 seconds.
        assertEquals(null, results.poll(2, TimeUnit.SECONDS));
    }
}
