// Stand-in for AndServer 1.x: reads a request's body as text.
package com.yanzhenjie.andserver.util;

import org.apache.httpcore.HttpRequest;

import java.nio.charset.StandardCharsets;

public class HttpRequestParser {
    public static String getContentFromBody(HttpRequest request) {
        return new String(request.getBody(), StandardCharsets.UTF_8);
    }
}
