/*
 * Streams a file from under Constance.fileDirectory as an attachment, taking its path from the
 * request URI itself. A path outside the root gets 403 and one that is not an existing regular
 * file gets 404, and both return with no body.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.FileEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileDownLoadHandler implements RequestHandler {
    @Override
   @RequestMapping(method = RequestMethod.GET)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        String uri = httpRequest.getRequestLine().getUri();

        // Everything after the first 15 characters of the URI is treated as the URL-encoded
        // absolute path.
        String filepath = uri.substring(15,uri.length());
        filepath = URLDecoder.decode(filepath,"utf-8");
        File file = new File(filepath);
        if(!isInsideRoot(file)){
            httpResponse.setStatusCode(403);
            return;
        }
        if(!file.isFile()){
            httpResponse.setStatusCode(404);
            return;
        }
        HttpEntity httpEntity = new FileEntity(file);
        // The whole decoded path, not only the file's own name, goes into the attachment filename.
        httpResponse.setHeader("Content-Disposition", "attachment;filename="+filepath);
        httpResponse.setEntity(httpEntity);
    }

    /**
     * This is the same canonical-prefix test as in the delete and move handlers. The target passes
     * if it equals the root or starts with the root plus a separator.
     */
    private static boolean isInsideRoot(File file) throws IOException {
        String base = new File(Constance.fileDirectory).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
