/*
 * Renames a file within its own directory from a POST form carrying oldPath and newPath. The whole
 * body is URL-decoded before it is split, and the new name is joined to the old file's parent
 * directory. FileUtils.moveFile runs only if both paths resolve under Constance.fileDirectory, and
 * the reply is "200" either way.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.util.HttpRequestParser;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;
import com.solratix.transcriptsplugin_filemannagertool.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileMoveHandler implements RequestHandler {
    @Override
    @RequestMapping(method = RequestMethod.POST)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {

        String content = HttpRequestParser.getContentFromBody(httpRequest);

        content = URLDecoder.decode(content,"utf-8");
        // The old path skips the eight-character key and ends at "&newPath=". The new value starts
        // 9 characters, the length of "&newPath=", after that marker's last occurrence.
        String oldPath = content.substring(8,content.indexOf("&newPath="));

        String newPath = content.substring(content.lastIndexOf("&newPath=")+9);

        int index = oldPath.lastIndexOf("/");
        // This keeps the old path up to, but not including, its last slash. With oldPath
        // /root/a/b.txt and newPath /c.txt the result is /root/a/c.txt, so newPath is expected to
        // begin with a slash.
        newPath = oldPath.substring(0,index) + newPath;
        if(isInsideRoot(new File(oldPath)) && isInsideRoot(new File(newPath))){
            FileUtils.moveFile(oldPath, newPath);
        }

        HttpEntity httpEntity = new StringEntity("200", "utf-8");
        httpResponse.setEntity(httpEntity);
    }

    private static boolean isInsideRoot(File file) throws IOException {
        String base = new File(Constance.fileDirectory).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
