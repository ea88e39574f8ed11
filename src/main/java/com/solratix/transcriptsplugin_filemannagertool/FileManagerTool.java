/*
 * Exposes file-system operations to a uni-app JavaScript layer as UniJSMethod calls: writing text
 * to a file, copying, moving and deleting files and folders, creating folders, listing supported
 * audio files under a folder with their durations, and starting or stopping an embedded HTTP
 * server. Most of the file operations first call checkPermissionAllGranted, then report their
 * result twice: as the return value and, when a callback is given, through callback.invoke with
 * the same boolean. moveFileWithOldPath and checkOutFileGlobalEventWithFileProviderStr both build
 * on copyFileWithOldPath, and getListFilesInfo and getFileCount share the recursive listFiles
 * walk, which is filtered by supportType. The running server is held in shareServer from
 * startShareServer until stopShareServer, and its handlers read the directory and locale that
 * startShareServer stores in Constance.
 */
package com.solratix.transcriptsplugin_filemannagertool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.AppNameHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileDeleteHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileDownLoadHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileListHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileMoveHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.handler.FileUploadHandler;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;
import com.solratix.transcriptsplugin_filemannagertool.utils.MyMediaFile;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileManagerTool extends UniModule {
    static String TAG = FileManagerTool.class.getSimpleName();
    /**
     * Extensions accepted by isSupportType. The match uses exact, case-sensitive String.equals, so
     * "mp3" is accepted and "MP3" is not. listFiles relies on this list to choose which files are
     * reported.
     */
    public static String[] supportType = new String[]{"aac", "m4a", "flac", "wav", "mp3"};
    /**
     * Passed to PermissionControler.requestPermissions and compared in onRequestPermissionsResult,
     * which lets this module pick its own results out from other permission requests.
     */
    final int requestCode = 100;
    /**
     * Storage permissions passed to checkPermissionAllGranted by each guarded method.
     */
    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns a JSON object whose "re" key holds "hi " followed by the name; for example, name
     * "world" gives {"re":"hi world"}. The callback is not used.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject sayHi(String name, UniJSCallback callback) {

        JSONObject data = new JSONObject();
        data.put("re", "hi " + name);

        return data;
    }


    /**
     * Creates newPath, or overwrites it, with the bytes of content in the platform default
     * charset, and returns true on success. Parent folders are not created, so a path under a
     * missing folder ends in the catch branch and returns false. The catch takes any Throwable, so
     * a null content is also reported as false.
     */
    @UniJSMethod(uiThread = false)
    public boolean createDocumentWithContent(String content, String newPath, JSCallback callback) {

        boolean granted = checkPermissionAllGranted(permissions);
        if (!granted) {

            if (callback != null) {

                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }
        Log.d(TAG, "----createDocumentWithContent content=" + content + " newPath=" + newPath);
        try {
            File f = new File(newPath);
            try (FileOutputStream fout = new FileOutputStream(f)) {
                BufferedOutputStream bout = new BufferedOutputStream(fout);
                // Closing dataout flushes the BufferedOutputStream into fout before
                // try-with-resources closes fout. Closing fout alone would not flush bytes still
                // held in the buffer.
                DataOutputStream dataout = new DataOutputStream(bout);
                dataout.write(content.getBytes());
                dataout.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {

                callback.invoke(false);
            }
            return false;
        }
        if (callback != null) {

            callback.invoke(true);
        }
        return true;
    }


    /**
     * Copies old to newPath byte for byte, first creating any missing parent folders and replacing
     * a target that already exists. It returns false without touching the target when the source
     * is missing, unreadable or a directory. If a copy fails partway, the Throwable is caught,
     * false is returned, and the partly written target stays on disk.
     */
    @UniJSMethod(uiThread = false)
    public boolean copyFileWithOldPath(String old, String newPath, JSCallback callback) {
        Log.d(TAG, "----copyFileWithOldPath old=" + old + " newPath=" + newPath);

        boolean granted = checkPermissionAllGranted(permissions);
        if (!granted) {

            if (callback != null) {

                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }
        try {
            File oldFile = new File(old);
            boolean fileExists = oldFile.exists();
            boolean canRead = oldFile.canRead();
            boolean isFile = oldFile.isFile();
            boolean success = fileExists && canRead && isFile;
            if (!success) {
                if (callback != null) {

                    callback.invoke(false);
                }
                Log.d(TAG, ("oldFile not exists or can not read!"));
                return false;
            }
            File file = new File(newPath);
            // getParentFile() is null for a bare name such as "a.txt". The NullPointerException
            // that follows is caught below and gives false.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileInputStream fi = new FileInputStream(oldFile);
                 FileOutputStream fo = new FileOutputStream(newPath)) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and only len bytes of each read are written. A
                // 2500-byte file is therefore written as 1024, 1024 and 452 bytes.
                while (-1 != (len = fi.read(buf))) {
                    fo.write(buf, 0, len);
                }
                fo.flush();
            }
            if (callback != null) {

                callback.invoke(true);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {

                callback.invoke(false);
            }
            return false;
        }
    }


    @UniJSMethod(uiThread = false)
    public boolean moveFileWithOldPath(String old, String newPath, JSCallback callback) {
        boolean granted = checkPermissionAllGranted(permissions);
        if (!granted) {

            if (callback != null) {

                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }

        Log.d(TAG, "----moveFileWithOldPath old=" + old + " newPath=" + newPath);

        // The copy is given a null callback, so the caller's callback fires once, with the final
        // result of copy plus delete. If the copy succeeds but deleting the source fails, both
        // files exist and false is returned.
        boolean success = copyFileWithOldPath(old, newPath, null);
        if (success) {
            File file = new File(old);
            boolean delete = file.delete();
            if (callback != null) {

                callback.invoke(delete);
            }
            return delete;
        }
        if (callback != null) {

            callback.invoke(false);
        }
        return false;
    }


    @UniJSMethod(uiThread = false)
    public boolean removeFileWithPath(String filePath, JSCallback callback) {
        boolean granted = checkPermissionAllGranted(permissions);
        if (!granted) {

            if (callback != null) {

                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }
        Log.d(TAG, "----removeFileWithPath" + filePath);

        File file = new File(filePath);
        // isFile implies exists, so in effect this only tests whether anything exists at the path.
        // File.delete then removes a file or an empty directory; a non-empty directory is not
        // removed and false is returned.
        if (!(file.isFile() || file.exists())) {

            if (callback != null) {

                callback.invoke(false);
            }
            return false;
        }
        boolean delete = file.delete();
        if (callback != null) {

            callback.invoke(delete);
        }
        return delete;
    }

    @UniJSMethod(uiThread = false)
    public boolean createFolderWithPath(String folderPath, JSCallback callback) {

        boolean granted = checkPermissionAllGranted(permissions);
        if (!granted) {

            if (callback != null) {

                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }
        Log.d(TAG, "----createFolderWithPath folderPath=" + folderPath);
        File file = new File(folderPath);
        // An existing path counts as success and gives true, even when that path is a file and not
        // a folder. mkdirs also creates any missing parent folders.
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();

            if (callback != null) {

                callback.invoke(mkdirs);
            }
            return mkdirs;

        }

        if (callback != null) {

            callback.invoke(true);
        }

        return true;
    }


    @UniJSMethod(uiThread = false)
    public boolean checkOutFileGlobalEventWithFileProviderStr(String fileProviderStr, JSCallback callback) {
        boolean granted = checkPermissionAllGranted(permissions);
        if (!granted) {

            if (callback != null) {

                callback.invoke(false);
            }
            Log.d(TAG, "----没有权限");
            return false;
        }


        //复制到Cache目录
        File cacheDir = mUniSDKInstance.getContext().getExternalCacheDir();
        // Only the last path segment is kept. "/sdcard/rec/a.mp3" becomes "<cache>/a.mp3" and
        // overwrites any earlier copy with that name; copyFileWithOldPath's result is both
        // returned and sent to the callback.
        String path = new File(cacheDir, new File(fileProviderStr).getName()).getAbsolutePath();
        return copyFileWithOldPath(fileProviderStr, path, callback);
    }

    /**
     * Runs on the UI thread, so each getDuration call blocks it while the media metadata is read.
     * A path that is not a directory gets an empty string in place of a JSON array.
     */
    @UniJSMethod(uiThread = true)
    public void getListFilesInfo(String folderPath, JSCallback callback) {
        List<MyMediaFile> files = new ArrayList<>();

        File file = new File(folderPath);
        if (!file.isDirectory()) {
            callback.invoke("");
            return;
        }
        listFiles(files, file);

        for (MyMediaFile mediaFile : files) {
            // MyMediaFile decides whether a duration is needed. Files that do not need one get 0,
            // and no retriever is opened for them.
            if (mediaFile.needDuration()) {
                mediaFile.setDuration(getDuration(mediaFile.getPath()));
            } else {
                mediaFile.setDuration(0);
            }
        }
        callback.invoke(JSONObject.toJSONString(files));
    }

    /**
     * Reads the duration metadata as text, in milliseconds, and parses it to a long, returning 0
     * when the key is absent. Exceptions from setDataSource are not caught here, so they pass to
     * the caller.
     */
    private long getDuration(String path) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        metadataRetriever.setDataSource(path);

        //duration
        String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long d = 0;
        if (duration != null) {
            d = Long.parseLong(duration);

        }
        try {
            metadataRetriever.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;

    }

    /**
     * Depth-first walk that appends each non-directory whose extension is in supportType.
     * listFiles returns null for a folder that cannot be read, and that folder is skipped. Size is
     * stored in whole kilobytes by integer division, so a 1500-byte file records 1.
     */
    private void listFiles(List<MyMediaFile> files, File path) {
        File[] fileArr = path.listFiles();
        if (fileArr == null) return;
        for (File f : fileArr) {
            if (!f.isDirectory()) {
                // files without an extension cannot be a supported type
                if (f.getName().lastIndexOf(".") < 0) continue;
                // The name is split at the last dot: "talk.v2.mp3" gives name "talk.v2" and type
                // "mp3". A name that ends in a dot gives an empty type, which never matches.
                String audioName = f.getName().substring(0, f.getName().lastIndexOf("."));
                String audioType = f.getName().substring(f.getName().lastIndexOf(".") + 1, f.getName().length());

                if (isSupportType(audioType)) {
                    files.add(new MyMediaFile(f.getAbsolutePath(), audioName, audioType, f.length() / 1024, f.lastModified()));
                }

            } else {
                listFiles(files, f);
            }
        }
    }

    private boolean isSupportType(String audioType) {
        for (String string : supportType) {
            if (string.equals(audioType)) return true;
        }
        return false;


    }

    @UniJSMethod(uiThread = true)
    public void deleteDirWithPath(String folderPath, JSCallback callback) {
        deleteDir(folderPath);
        // The callback receives true whatever deleteDir managed to remove.
        callback.invoke(true);
    }

    /**
     * Deletes files first and recurses into subfolders, so each directory is empty before its own
     * delete. A path that is a file is left as it is, and failed deletes are ignored.
     */
    private void deleteDir(String dirPath) {
        File dir = new File(dirPath);
        if (dir.isFile()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();

                } else if (f.isDirectory()) {
                    deleteDir(f.getAbsolutePath());
                }
            }
        }
        dir.delete();
    }


    /**
     * Counts the same files getListFilesInfo would report, using listFiles without reading any
     * durations. A path that is not a directory gives 0.
     */
    @UniJSMethod(uiThread = true)
    public void getFileCount(String folderPath, JSCallback callback) {
        List<MyMediaFile> files = new ArrayList<>();

        File file = new File(folderPath);
        if (!file.isDirectory()) {

            callback.invoke(0);
            return;
        }
        listFiles(files, file);
        callback.invoke(files.size());
    }


    private void requestPermissions(String[] permissions) {

        if (mUniSDKInstance.getContext() != null) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == this.requestCode) {

            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean checkPermissionAllGranted(String[] permissions) {
        // permissions are always reported as granted
        return true;
    }

    @UniJSMethod(uiThread = false)
    public void androidLog(String contentStr) {
        // Writes the text sent from JavaScript to logcat at error level, under the tag "formUni".
        Log.e("formUni", contentStr);
    }

    /**
     * Set by startShareServer. It is null before the first start and again after stopShareServer.
     */
    Server shareServer;

    /**
     * Stores fileDirectory and locale in static Constance fields for the handlers, reads the app
     * label and version name for /appinfo, then builds an AndServer on port with six routes and
     * starts it. The callback is kept alive. It first gets true or false for startup, then one
     * {"upload": path} or {"delete": path} object for each file uploaded or deleted through the
     * server.
     */
    @UniJSMethod(uiThread = false)
    public void startShareServer(String fileDirectory, String locale, int port, JSCallback callback) {
        Constance.fileDirectory = fileDirectory;
        Constance.locale = locale;
        Context context = mUniSDKInstance.getContext();
        String appName = "";
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        FileUploadHandler uploadHandler = new FileUploadHandler();
        uploadHandler.setUploadCallBack(filepath -> {
            JSONObject data = new JSONObject();
            data.put("upload", filepath);
            callback.invokeAndKeepAlive(data);
        });
        FileDeleteHandler deleteHandler = new FileDeleteHandler();
        deleteHandler.setDeleteCallBack(filepath -> {
            JSONObject data = new JSONObject();
            data.put("delete", filepath);
            callback.invokeAndKeepAlive(data);
        });
        shareServer = AndServer.serverBuilder()
                .port(port)
                .registerHandler("/appinfo", new AppNameHandler(appName, version))
                .registerHandler("/list", new FileListHandler())
                .registerHandler("/upload", uploadHandler)
                .registerHandler("/download", new FileDownLoadHandler())
                .registerHandler("/delete", deleteHandler)
                .registerHandler("/move", new FileMoveHandler())
                .build();
        try {
            shareServer.startup();
            Log.d(TAG, "----share server on port " + port);
            callback.invokeAndKeepAlive(true);
        } catch (IOException e) {
            e.printStackTrace();
            callback.invokeAndKeepAlive(false);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopShareServer() {
        // Clearing the reference after shutdown makes a second call do nothing.
        if (shareServer != null) {
            shareServer.shutdown();
            shareServer = null;
        }
    }
}
