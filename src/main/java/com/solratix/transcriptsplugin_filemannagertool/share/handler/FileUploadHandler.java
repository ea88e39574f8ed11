/*
 * Stores files from a multipart POST under Constance.fileDirectory, in a subdirectory given by a
 * "path" form field. Parts are handled in body order: a "path" field sets the directory for the
 * file parts after it. Each file part is checked against the root, written, and passed to the
 * optional UploadCallBack. Any exception ends the loop and turns the reply into an error object.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.upload.HttpFileUpload;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileUploadHandler implements RequestHandler {

    UploadCallBack uploadCallBack;
    public FileUploadHandler(){
    }
    public void setUploadCallBack(UploadCallBack uploadCallBack){
        this.uploadCallBack = uploadCallBack;
    }

    @Override
    @RequestMapping(method = RequestMethod.POST)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        File rootFile = new File(Constance.fileDirectory);
        int maxSize = 1024*1024*10; //超过10M的内容先写入临时文件
        // Parts up to 10,485,760 bytes stay in memory. Larger ones are buffered as temporary files
        // in the root directory itself.
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory(maxSize,rootFile);
        HttpFileUpload httpFileUpload = new HttpFileUpload(diskFileItemFactory);
        String filepath = null;
        boolean success = false;
        try{
            List<FileItem> items = httpFileUpload.parseRequest(httpRequest);
            // This stays empty until a "path" field is seen, so a file part sent before that field
            // lands directly in the root.
            String currentDir = "";
            for(FileItem item : items){
                if(item.isFormField()){
                    String fieldName = item.getFieldName();
                    if("path".equals(fieldName)){
                        currentDir = item.getString();
                    }
                }else {
                    String fieldName = item.getFieldName();
                    long sizeInBytes = item.getSize();
                    String contentType = item.getContentType();
                    // With currentDir "docs" and the name a.txt this gives "docs/a.txt". With no
                    // path field it gives "/a.txt", which new File(rootFile, ...) still joins
                    // under the root.
                    String fileName = currentDir+"/"+item.getName();
                    System.out.println("上传的参数，文件大小："+sizeInBytes+"字节,文件名："+fileName+"，类型："+contentType+"，表单名字："+fieldName);
                    File savefile = new File(rootFile,fileName);
                    if(!isInsideRoot(rootFile, savefile)){
                        throw new IOException("Invalid file name: " + item.getName());
                    }
                    filepath = savefile.getAbsolutePath();
                    item.write(savefile);
                    // success means at least one file was written. Callbacks for earlier files
                    // have already fired even if a later part then fails.
                    success = true;
                    if(uploadCallBack!=null){
                        uploadCallBack.onUpload(filepath);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, including the IOException for a name outside the root, resets success
            // so the reply reports an error.
            success = false;
        }

        HttpEntity httpEntity ;
        // A request with no file part leaves success false and also gets {"errCode":"1"}.
        if(success){
            httpEntity = new StringEntity("{}", "utf-8");
        }else {
            httpEntity = new StringEntity("{\"errCode\":\"1\"}", "utf-8");
        }
        httpResponse.setEntity(httpEntity);
        httpResponse.setHeader("Content-Type", "text/html;charset=utf-8");
    }

    /**
     * This applies the same canonical-prefix rule to the given root. /root/x passes, while
     * /root2/x and /root/../x do not.
     */
    private static boolean isInsideRoot(File root, File file) throws IOException {
        String base = root.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    public interface UploadCallBack{
        public void onUpload(String filepath);
    }
}
