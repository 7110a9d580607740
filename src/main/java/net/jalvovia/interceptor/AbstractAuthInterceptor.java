package net.jalvovia.interceptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.protocol.HttpContext;

/**
 * Base of the auth interceptors: adds the Authorization header that the auth state's scheme makes
 * from its credentials.
 */
public abstract class AbstractAuthInterceptor implements HttpRequestInterceptor {

    protected final Log log = LogFactory.getLog(getClass());

    void authenticate(final AuthState authState, final HttpRequest request, final HttpContext context) {
        final AuthScheme authScheme = authState.getAuthScheme();
        final Credentials creds = authState.getCredentials();
        // No scheme chosen yet, or no credentials for it: the request goes out as it is.
        if (authScheme == null || creds == null) {
            return;
        }
        try {
            final Header header = authScheme instanceof ContextAwareAuthScheme
                    ? ((ContextAwareAuthScheme) authScheme).authenticate(creds, request, context)
                    : authScheme.authenticate(creds, request);
            request.addHeader(header);
        } catch (final AuthenticationException ex) {
            log.error(authScheme.getSchemeName() + " authentication error: " + ex.getMessage());
        }
    }
}
