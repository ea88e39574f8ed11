// Stand-in for AndServer 1.x: where a share server is built.
package com.yanzhenjie.andserver;

public class AndServer {
    public static Server.Builder serverBuilder() {
        return new Server.Builder();
    }
}
