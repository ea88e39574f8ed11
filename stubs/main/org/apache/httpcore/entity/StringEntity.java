// Stand-in for AndServer 1.x's copy of httpcore: a text body in the given charset.
package org.apache.httpcore.entity;

import org.apache.httpcore.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StringEntity implements HttpEntity {
    private final byte[] content;

    public StringEntity(String string, String charset) {
        this.content = string.getBytes(Charset.forName(charset));
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }
}
