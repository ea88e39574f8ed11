/*
 * Exposes the volume extraction to uni-app JavaScript. startGetAudioVolInfo releases any earlier
 * AudioDecoderVolume, starts a new one asynchronously and forwards its result to the JS callback
 * as volumeArray and success. stopGetRecorderData and destroy release the current decoder.
 */
package com.solratix.transcriptsplugin_getaudiospectrum;

import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

public class GetAudioSpectrum extends UniDestroyableModule {

    @UniJSMethod(uiThread = true)
    public String sayHi(String name, JSCallback callback) {
        // Sends a greeting under key re, and the method also returns a fixed string.
        if (callback != null) {
            JSONObject objdata = new JSONObject();
            objdata.put("re", "hi GetAudioSpectrum" + name);
            callback.invoke(objdata);
        }
        Log.e("---", "sayHi");
        return "这是原生返回数据";
    }

    String cachePath = "";

    /**
     * Builds a folder path under the external storage root and stores it in cachePath; nothing is
     * created on disk.
     */
    private String getCachePath() {
        cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioTest";
        return cachePath;
    }

    private AudioDecoderVolume audioDecoderVolume;


    @UniJSMethod(uiThread = false)
    public void startGetAudioVolInfo(int ignored, int maxVolumeCount, String filePath, JSCallback callback) {
        Log.d("---", "startGetAudioVolInfo");

        // Only one decoder is kept; the previous one is stopped and freed before the field is
        // replaced.
        stopGetRecorderData();
        // Runs on the decoder thread or the handler thread, or on this thread if no decoder could
        // be created.
        audioDecoderVolume = new AudioDecoderVolume(filePath, maxVolumeCount, (list, done) -> {
            Log.e("---", "回调音量 ");
            // Pads by at most one zero: with maxVolumeCount 600, 598 values become 599.
            if (list.size() < maxVolumeCount) {
                list.add(0);
            }
            JSONObject objdata = new JSONObject();
            objdata.put("volumeArray", list);
            objdata.put("success", done);
            callback.invoke(objdata);

        });
        audioDecoderVolume.star(true);
    }

    @UniJSMethod(uiThread = false)
    public void stopGetRecorderData() {
        if (audioDecoderVolume != null) {
            audioDecoderVolume.release();
        }

    }

    @Override
    public void destroy() {
        if (audioDecoderVolume != null) {
            audioDecoderVolume.release();
        }
    }
}
