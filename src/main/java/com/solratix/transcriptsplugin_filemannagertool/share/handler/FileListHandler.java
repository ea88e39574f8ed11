/*
 * Answers a request with a JSON array describing the contents of Constance.fileDirectory.
 * FileUtils.listFiles fills a list of MyFile entries, and fastjson serializes them. No request
 * data is read, so each request gets the root as it stands at that moment.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.yanzhenjie.andserver.RequestHandler;
import com.solratix.transcriptsplugin_filemannagertool.share.domain.MyFile;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;
import com.solratix.transcriptsplugin_filemannagertool.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class FileListHandler implements RequestHandler {
    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        ArrayList<MyFile> fileList = new ArrayList<MyFile>();
        String rootPath = Constance.fileDirectory;
        FileUtils.listFiles(fileList,new File(rootPath));


        JSONArray jsonArray  = new JSONArray();
        // Copying into a JSONArray lets one JSON.toJSONString call turn every MyFile, through its
        // getters, into an object in the array.
        jsonArray.addAll(fileList);
        String res = JSON.toJSONString(jsonArray);

        HttpEntity httpEntity = new StringEntity(res, "utf-8");//返回json格式
        httpResponse.setEntity(httpEntity);
        httpResponse.setHeader("Content-Type", "application/json;chartset=utf-8");//设置返回数据类型
    }
}
