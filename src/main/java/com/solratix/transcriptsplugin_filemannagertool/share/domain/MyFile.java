/*
 * Holds one file's name, path, size and last-modified time, fixed at construction because no
 * setter exists; FileUtils.listFiles fills them from java.io.File, so there the size is in bytes
 * and the time in epoch milliseconds.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.domain;

public class MyFile {
    private String name;
    private String path;
    private long size;
    private long lastModified;

    public MyFile(String name, String path, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
