// Stand-in for the uni-app host SDK's callback into JavaScript: the host hands one to a method that takes it.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    // the host keeps this callback for further values; the stand-in delivers each one alike
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
