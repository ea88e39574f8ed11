/*
 * Deletes one file named in a POST body, but only when its canonical path lies under
 * Constance.fileDirectory. Each successful deletion is reported to the optional DeleteCallBack. A
 * normal return always replies with an empty JSON object, so the client cannot tell from the reply
 * whether anything was removed.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.util.HttpRequestParser;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileDeleteHandler implements RequestHandler {
    DeleteCallBack deleteCallBack;
    public void setDeleteCallBack(DeleteCallBack deleteCallBack){
        this.deleteCallBack = deleteCallBack;
    }
    @Override
    @RequestMapping(method = RequestMethod.POST)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {

        String content = HttpRequestParser.getContentFromBody(httpRequest);
        // The body is taken to start with a five-character key and '='. Everything after those
        // five characters is the URL-encoded path.
        String filepath = content.substring(5,content.length());
        filepath = URLDecoder.decode(filepath,"utf-8");

        File file = new File(filepath);
        // The && short-circuits, so delete() runs only for paths under the root. The callback
        // fires only when delete() returns true.
        if(isInsideRoot(file) && file.delete()){
            if(deleteCallBack!=null){
                deleteCallBack.onDelete(filepath);
            }
        }

        HttpEntity httpEntity = new StringEntity("{}", "utf-8");
        httpResponse.setEntity(httpEntity);
        httpResponse.setHeader("Content-Type", "text/html;chartset=utf-8");
    }

    /**
     * Comparing canonical paths resolves "..", "." and symbolic links first. With base /data/share
     * the prefix is /data/share/, so /data/share/a.txt passes, /data/shared/a.txt fails, and the
     * base itself passes.
     */
    private static boolean isInsideRoot(File file) throws IOException {
        String base = new File(Constance.fileDirectory).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public interface DeleteCallBack{
        public void onDelete(String filepath);
    }
}
