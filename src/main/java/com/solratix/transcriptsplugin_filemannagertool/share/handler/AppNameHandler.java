/*
 * Serves the app name, version and current locale to a GET request as a JavaScript assignment, so
 * a page can load it as a script. The name and version are fixed when the handler is built, and
 * the locale is read from the shared Constance.locale on every request.
 */
package com.solratix.transcriptsplugin_filemannagertool.share.handler;

import com.alibaba.fastjson.JSONObject;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.solratix.transcriptsplugin_filemannagertool.utils.Constance;

import java.io.IOException;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpException;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class AppNameHandler implements RequestHandler {
    String appName;
    String version;

    public AppNameHandler(String appName, String version) {
        this.appName = appName;
        this.version = version;
    }

    @Override
    @RequestMapping(method = RequestMethod.GET)
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appName", appName);
        jsonObject.put("version",version);
        jsonObject.put("locale", Constance.locale);
        // The body is "let appinfo=" followed by the JSON object, for example let
        // appinfo={"appName":"X","version":"1.0","locale":...}. It is sent with an HTML content
        // type.
        HttpEntity httpEntity = new StringEntity("let appinfo="+JSONObject.toJSONString(jsonObject),"utf-8");
        httpResponse.setEntity(httpEntity);
        httpResponse.setHeader("Content-Type", "text/html;charset=utf-8");
    }
}
