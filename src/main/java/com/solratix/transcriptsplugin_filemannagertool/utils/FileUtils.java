/*
 * Walks a folder tree depth-first and appends a MyFile for each plain file to a list the caller
 * owns; it also renames files through java.io.File.
 */
package com.solratix.transcriptsplugin_filemannagertool.utils;

import com.solratix.transcriptsplugin_filemannagertool.share.domain.MyFile;

import java.io.File;
import java.util.ArrayList;

public class FileUtils {

    public static void listFiles(ArrayList<MyFile> files, File path) {
        File[] fileArr = path.listFiles();
        // listFiles gives null for a path that is not a folder or cannot be read, so such a path
        // adds nothing.
        if (fileArr == null) return;
        for (File f : fileArr) {
            if (f.isDirectory()) {
                listFiles(files, f);
            } else {
                files.add(new MyFile(f.getName(), f.getAbsolutePath(), f.length(), f.lastModified()));
            }
        }
    }

    public static boolean moveFile(String oldPath, String newPath) {
        // renameTo reports failure as false instead of throwing, and it can fail when the two
        // paths are on different file systems.
        return new File(oldPath).renameTo(new File(newPath));
    }
}
