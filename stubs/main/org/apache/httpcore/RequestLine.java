// Stand-in for AndServer 1.x's copy of httpcore: a request's URI as sent.
package org.apache.httpcore;

public class RequestLine {
    private final String uri;

    public RequestLine(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
