// Stand-in for AndServer 1.x's copy of httpcore: a request as the server received it.
package org.apache.httpcore;

public class HttpRequest {
    private final RequestLine requestLine;
    private final String contentType;
    private final byte[] body;

    public HttpRequest(String uri, String contentType, byte[] body) {
        this.requestLine = new RequestLine(uri);
        this.contentType = contentType;
        this.body = body;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }
}
