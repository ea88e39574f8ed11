// Stand-in for AndServer 1.x: the HTTP methods a handler may take.
package com.yanzhenjie.andserver;

public enum RequestMethod {
    GET, POST
}
