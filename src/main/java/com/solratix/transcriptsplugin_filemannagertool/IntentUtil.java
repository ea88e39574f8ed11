/*
 * Turns a VIEW or SEND intent into a local file path. receiveActionSend takes the Uri from the
 * intent's data or from EXTRA_STREAM and passes it to getFileFromUri. getFileFromUri queries
 * content Uris through the ContentResolver and treats any other scheme as a plain file path. Both
 * routes copy bytes into the external cache directory through createTemporalFileFrom, except when
 * a content Uri's DATA column is returned directly.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentUtil {


    /**
     * Returns " " (a single space) when the intent has no MIME type or is neither VIEW nor SEND,
     * "" when no path could be resolved, and the resolved path otherwise. This lets callers tell
     * the two failure cases apart. copyToMyCahche decides whether a content Uri's DATA path is
     * returned as is or its content is copied.
     */
    public static String receiveActionSend(Context context, Intent intent, boolean copyToMyCahche) {
        String intentAction = intent.getAction();

        String mimeType = intent.getType();

        if (mimeType == null || !(Intent.ACTION_VIEW.equals(intentAction) || Intent.ACTION_SEND.equals(intentAction))) {
            return " ";
        }

        Uri fileUri = intent.getData();
        if (fileUri == null) {
            fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        Log.e("分享打开","uri---"+fileUri);

        String path = getFileFromUri(context, fileUri, copyToMyCahche);


        Log.e("分享打开","路径---"+path);

        if (!TextUtils.isEmpty(path)) {
            return path;

        } else {
            return "";

        }
    }


    /**
     * 获取文件路径
     */
    public static String getFileFromUri(Context context, Uri absoluteUri, boolean copyToMyCahche) {
        if (absoluteUri == null) {
            return null;
        }
        String path = "";
        // Content Uris go through the resolver. Any other scheme, such as file, is read as a plain
        // path, and a file already inside the app's data directory gives "" and is not copied.
        switch (absoluteUri.getScheme()) {
            case ContentResolver.SCHEME_CONTENT:
                path = getFilePathFromContentUri(context, absoluteUri, copyToMyCahche);
                break;
            default:
                File originFile = new File(absoluteUri.getPath());
                if (isInAppDataDir(context, originFile)) {
                    path = "";
                } else {
                    path = copyToMyCache(context, originFile);
                }
                break;
        }
        return path;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The appended separator keeps "/data/data/pkg2" from matching a dataDir of "/data/data/pkg".
     * If canonicalization fails, the file is treated as inside the data dir and is not copied.
     */
    private static boolean isInAppDataDir(Context context, File file) {
        try {
            String target = file.getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * 获取文件路径
     */
    private static String getFilePathFromContentUri(Context context, Uri contentUri, boolean copyToMyCahche) {
        if (contentUri == null) {
            return null;
        }
        String filePath = null;
        // Asks the provider for the DATA path and DISPLAY_NAME of the first row. A null cursor or
        // an empty result gives null. When copyToMyCahche is true, or the DATA column is absent,
        // the stream is copied to the cache under the display name; otherwise the DATA string is
        // returned as it stands.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String fileName = cursor.getString(cursor.getColumnIndex(filePathColumn[1]));
                if (columnIndex > -1) {
                    if (copyToMyCahche)
                        filePath = getPathFromInputStreamUri(context, contentUri, fileName);
                    else
                        filePath = cursor.getString(columnIndex);
                } else {
                    // content://开头的uri
                    filePath = getPathFromInputStreamUri(context, contentUri, fileName);
                }
            }
            cursor.close();
        }
        return filePath;
    }


    /**
     * Opens the Uri's stream and copies it into the cache under filename. It returns null when the
     * Uri has no authority or when any step throws, and it closes the stream in either case.
     */
    private static String getPathFromInputStreamUri(Context context, Uri uri, String filename) {
        InputStream inputStream = null;

        String filePath = null;
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                File file = createTemporalFileFrom(context, inputStream, filename);

                filePath = file.getPath();
            } catch (Exception e) {
                // the path stays null when the copy fails
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return filePath;

    }

    /**
     * copy到我的cahche目录
     */
    private static String copyToMyCache(Context context, File originFile) {

        // Copies a plain file into the cache under its own name and returns the copy's absolute
        // path. It returns "" when the file cannot be opened or read.
        File f = null;
        try (FileInputStream inputStream = new FileInputStream(originFile)) {
            f = createTemporalFileFrom(context, inputStream, originFile.getName());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (f != null) {

            return f.getAbsolutePath();
        } else {
            return "";

        }
    }


    /**
     * Streams inputStream into the external cache directory in 8 KB chunks, deleting any existing
     * file of the same name first, and returns null for a null stream. The caller owns inputStream
     * and closes it. originName "dir/../a.wav" becomes "a.wav".
     */
    private static File createTemporalFileFrom(Context context, InputStream inputStream, String originName) throws IOException {
        if (inputStream == null) {
            return null;
        }
        int read = -1;
        byte[] buffer = new byte[8 * 1024];
        // only the last path segment is used so the copy stays inside the cache directory
        File targetFile = new File(context.getExternalCacheDir(), new File(originName).getName());

        if (targetFile.exists()) {
            targetFile.delete();
        }
        try (OutputStream outputStream = new FileOutputStream(targetFile)) {

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        }
        return targetFile;
    }

}
