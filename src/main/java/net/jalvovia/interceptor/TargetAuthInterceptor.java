/*
 * Attaches target authentication to requests that are not CONNECT and have no Authorization header
 * yet. It reads the AuthState stored in the context under "http.auth.target-scope" and passes it,
 * with the request and context, to the inherited authenticate method.
 */
package net.jalvovia.interceptor;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthState;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

public class TargetAuthInterceptor extends AbstractAuthInterceptor {

    @Override
    public void process(final HttpRequest request, final HttpContext context){
        Args.notNull(request, "HTTP request");
        // Both checks run before any other step, so a null context fails here instead of at the
        // attribute lookup.
        Args.notNull(context, "HTTP context");

        final String method = request.getRequestLine().getMethod();
        if (method.equalsIgnoreCase("CONNECT")) {
            return;
        }

        // leave an existing Authorization header as it is
        if (request.containsHeader("Authorization")) {
            return;
        }

        // Obtain authentication state
        final AuthState authState = (AuthState) context.getAttribute("http.auth.target-scope");
        // Without an auth state the request goes out unchanged, and the only trace is a debug log
        // entry.
        if (authState == null) {
            log.debug("Target auth state not set in the context");
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Target auth state: " + authState.getState());
        }

        authenticate(authState, request, context);
    }
}
