// Stand-in for AndServer 1.x's copy of httpcore: a request's method and URI as sent.
package org.apache.httpcore;

public class RequestLine {
    private final String method;
    private final String uri;

    public RequestLine(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }
}
