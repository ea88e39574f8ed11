/*
 * Reads the plugin list from package.json and builds one module per entry by reflection, giving
 * each a UniSDKInstance over the Robolectric application. It then splits the uni.calls property
 * into calls and hands each one to call(). call() matches a @UniJSMethod by name and turns the
 * remaining words into that method's parameters.
 */
package com.solratix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solratix.device.ShadowCallbackMediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The example host: does the uni-app host's part under Robolectric. It creates the modules that package.json registers
 * and runs the calls in -Duni.calls ("Module.method arg arg; ..."), printing each return value and callback value,
 * then waits -Duni.wait seconds (3) for callbacks from other threads.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    @Test
    public void run() throws Exception {
        // Sends Android log output to stdout so that module logging appears next to the printed
        // results.
        ShadowLog.stream = System.out;
        ShadowCallbackMediaCodec.addRawAudioDecoder();
        Map<String, UniModule> modules = new HashMap<>();
        JSONArray plugins = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            // Each plugin class needs a public no-argument constructor and must extend UniModule;
            // otherwise this line throws and the run fails.
            UniModule module = (UniModule) Class.forName(plugin.getString("class")).getConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
            // This name is what the first word of a call refers to, for example Tool in
            // "Tool.sayHi".
            modules.put(plugin.getString("name"), module);
        }
        // An unset property gives one empty segment and so no calls; "A.x 1; B.y" gives two calls.
        for (String call : System.getProperty("uni.calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // A blank segment trims to empty and splits into a single empty word, so it is skipped
            // here.
            if (!words[0].isEmpty()) {
                // A first word such as "Tool.sayHi" splits into module "Tool" and method "sayHi";
                // a word with no dot makes name[1] throw ArrayIndexOutOfBoundsException, and an
                // unknown module passes null into call().
                String[] name = words[0].split("\\.");
                call(modules.get(name[0]), words[0], name[1], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        // Keeps the test alive so that callbacks invoked later from other threads can still print;
        // the default wait is 3 seconds.
        Thread.sleep(Long.parseLong(System.getProperty("uni.wait", "3")) * 1000);
    }

    private static void call(UniModule module, String label, String methodName, String[] args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                // isAssignableFrom also matches any supertype of UniJSCallback, so a parameter
                // typed Object gets a printing callback rather than an argument word.
                if (types[i].isAssignableFrom(UniJSCallback.class)) {
                    values[i] = (UniJSCallback) data -> System.out.println(label + " callback " + data);
                } else {
                    // Words are consumed left to right, only for parameters that are not
                    // callbacks; too few words throw ArrayIndexOutOfBoundsException, and extra
                    // words are ignored.
                    values[i] = convert(types[i], args[next++]);
                }
            }
            // A callback may print during this invoke, so its line can come before the "returned"
            // line.
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                System.out.println(label + " returned " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + label);
    }

    /**
     * Only int, long and boolean are parsed, and parseBoolean gives false for anything but "true"
     * in any case; every other parameter type receives the raw String word.
     */
    private static Object convert(Class<?> type, String arg) {
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        return arg;
    }
}
