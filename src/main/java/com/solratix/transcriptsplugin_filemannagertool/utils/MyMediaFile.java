/*
 * Carries one media file's path, name, type, size and modification time, all set in the
 * constructor, plus a duration that is filled in later through setDuration.
 */
package com.solratix.transcriptsplugin_filemannagertool.utils;

public class MyMediaFile {
    private String path;
    private String name;
    private String type;
    private long size; // KB
    private long lastModified;
    /**
     * Stays 0 until setDuration is called, so a file that needDuration rejects keeps 0.
     */
    private long duration; // ms

    public MyMediaFile(String path, String name, String type, long size, long lastModified) {
        this.path = path;
        this.name = name;
        this.type = type;
        this.size = size;
        this.lastModified = lastModified;
    }

    // an empty file is never handed to MediaMetadataRetriever
    public boolean needDuration() {
        // Compares the stored size, in KB, against zero, so a size of 0 gives false.
        return size > 0;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
