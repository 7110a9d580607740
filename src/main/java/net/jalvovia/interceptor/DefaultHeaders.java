/*
 * Adds default headers to each outgoing request except CONNECT. A collection stored in the request
 * parameter "http.default-headers" takes precedence over the one given to the constructor, and
 * when neither exists nothing is added.
 */
package net.jalvovia.interceptor;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;

import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

import java.util.Collection;

public class DefaultHeaders implements HttpRequestInterceptor {

    private final Collection<? extends Header> headers;

    /**
     * With no constructor headers, only the per-request parameter can supply any.
     */
    public DefaultHeaders() {
        this(null);
    }

    public DefaultHeaders(final Collection<? extends Header> headerList) {
        super();
        this.headers = headerList;
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context){
        Args.notNull(request, "HTTP request");

        final String method = request.getRequestLine().getMethod();
        if (method.equalsIgnoreCase("CONNECT")) {
            return;
        }

        @SuppressWarnings("unchecked")
        Collection<? extends Header> defHeaders = (Collection<? extends Header>)
                request.getParams().getParameter("http.default-headers");

        if (defHeaders == null) {
            defHeaders = this.headers;
        }

        // Headers are added rather than set, so a request that already has a header with the same
        // name ends up with both values.
        if (defHeaders != null) {
            for (Header defHeader : defHeaders) {
                request.addHeader(defHeader);
            }
        }
    }
}
