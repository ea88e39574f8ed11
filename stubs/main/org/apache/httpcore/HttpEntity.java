// Stand-in for AndServer 1.x's copy of httpcore: the body of a response.
package org.apache.httpcore;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {
    long getContentLength();

    InputStream getContent() throws IOException;
}
