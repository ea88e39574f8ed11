// Stand-in for AndServer 1.x's server: serves HTTP on a port of this machine through the JDK's HTTP server,
// calling the handler registered for a request's path.
package com.yanzhenjie.andserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.andserver.annotation.RequestMapping;

import org.apache.httpcore.HttpEntity;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Server {
    private final int port;
    private final Map<String, RequestHandler> handlers;
    private HttpServer httpServer;

    private Server(int port, Map<String, RequestHandler> handlers) {
        this.port = port;
        this.handlers = handlers;
    }

    /** Listens on the port; an IOException when it can't. */
    public void startup() throws IOException {
        // This stub binds the port before returning and throws an IOException if it can't.
        // AndServer 1.x's startup runs in the background and reports a failure to the server
        // listener instead.
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.createContext("/", this::serve);
        httpServer.start();
    }

    public void shutdown() {
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        HttpResponse response = new HttpResponse();
        try {
            RequestHandler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                response.setStatusCode(404);
            } else if (!allows(handler, exchange.getRequestMethod())) {
                response.setStatusCode(405);
            } else {
                HttpRequest request = new HttpRequest(exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
                // The handler always gets a null HttpContext in this stub, while AndServer's own
                // server hands each handler a context for the exchange.
                handler.handle(request, response, null);
            }
            send(exchange, response);
        } catch (Exception e) {
            e.printStackTrace();
            response = new HttpResponse();
            response.setStatusCode(500);
            send(exchange, response);
        } finally {
            exchange.close();
        }
    }

    private static boolean allows(RequestHandler handler, String method) throws NoSuchMethodException {
        RequestMapping mapping = handler.getClass()
                .getMethod("handle", HttpRequest.class, HttpResponse.class, HttpContext.class)
                .getAnnotation(RequestMapping.class);
        return mapping == null || Arrays.stream(mapping.method()).anyMatch(m -> m.name().equals(method));
    }

    private static void send(HttpExchange exchange, HttpResponse response) throws IOException {
        response.getHeaders().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            exchange.sendResponseHeaders(response.getStatusCode(), -1);
            return;
        }
        try (InputStream in = entity.getContent(); OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(response.getStatusCode(), entity.getContentLength());
            in.transferTo(out);
        }
    }

    public static class Builder {
        private int port;
        private final Map<String, RequestHandler> handlers = new HashMap<>();

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder registerHandler(String path, RequestHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public Server build() {
            return new Server(port, handlers);
        }
    }
}
