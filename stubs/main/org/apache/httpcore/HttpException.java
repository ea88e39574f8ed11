// Stand-in for AndServer 1.x's copy of httpcore: a failure in the HTTP exchange.
package org.apache.httpcore;

public class HttpException extends Exception {
}
