// Stand-in for AndServer 1.x's copy of httpcore: a file's bytes as the body.
package org.apache.httpcore.entity;

import org.apache.httpcore.HttpEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileEntity implements HttpEntity {
    private final File file;

    public FileEntity(File file) {
        this.file = file;
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public InputStream getContent() throws IOException {
        return new FileInputStream(file);
    }
}
