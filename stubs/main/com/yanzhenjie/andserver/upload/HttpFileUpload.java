// Stand-in for AndServer 1.x: hands a multipart request body to commons-fileupload, which parses it.
package com.yanzhenjie.andserver.upload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.httpcore.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class HttpFileUpload extends FileUpload {
    public HttpFileUpload(FileItemFactory fileItemFactory) {
        super(fileItemFactory);
    }

    public List<FileItem> parseRequest(HttpRequest request) throws FileUploadException {
        return parseRequest(new UploadContext() {
            @Override
            public long contentLength() {
                return request.getBody().length;
            }

            @Override
            public String getCharacterEncoding() {
                return "utf-8";
            }

            @Override
            public String getContentType() {
                return request.getContentType();
            }

            @Override
            public int getContentLength() {
                return request.getBody().length;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(request.getBody());
            }
        });
    }
}
