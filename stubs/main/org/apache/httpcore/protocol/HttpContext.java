// Stand-in for AndServer 1.x's copy of httpcore: the context of one exchange, which no handler reads.
package org.apache.httpcore.protocol;

public interface HttpContext {
}
