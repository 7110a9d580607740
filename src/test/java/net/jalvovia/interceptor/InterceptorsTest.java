/*
 * Tests two HTTP request interceptors from this package. DefaultHeaders adds its header list to a
 * request, and a list found in the request's parameters replaces the constructor's.
 * TargetAuthInterceptor builds an Authorization header from the auth state held in the context.
 * Neither one touches CONNECT requests, and TargetAuthInterceptor also leaves alone a request that
 * already carries Authorization or a context with no auth state.
 */
package net.jalvovia.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric, as in the app: android-all's few legacy org.apache.http classes load first.
@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {

    @Test
    public void defaultHeadersAddConstructorOrRequestListButNotOnConnect() throws Exception {
        DefaultHeaders interceptor = new DefaultHeaders(Arrays.asList(
                new BasicHeader("Accept", "application/json"), new BasicHeader("X-Client", "app")));

        HttpRequest get = new BasicHttpRequest("GET", "/status");
        // The request already has an Accept header, so the check shows defaults are added beside
        // existing headers, not in place of them.
        get.addHeader("Accept", "text/plain");
        interceptor.process(get, new BasicHttpContext());
        // Two Accept headers: the request's own plus the default one.
        assertEquals(2, get.getHeaders("Accept").length);
        assertEquals("app", get.getFirstHeader("X-Client").getValue());

        // A list in the request's parameters replaces the constructor's.
        HttpRequest post = new BasicHttpRequest("POST", "/sign");
        // Set under "http.default-headers", this list replaces the constructor's, so X-Client must
        // be absent.
        post.getParams().setParameter("http.default-headers",
                Collections.singletonList(new BasicHeader("X-Request", "one")));
        interceptor.process(post, new BasicHttpContext());
        assertEquals("one", post.getFirstHeader("X-Request").getValue());
        assertFalse(post.containsHeader("X-Client"));

        HttpRequest connect = new BasicHttpRequest("CONNECT", "example.org:443");
        interceptor.process(connect, new BasicHttpContext());
        // CONNECT requests get none of the defaults.
        assertEquals(0, connect.getAllHeaders().length);
    }

    @Test
    public void targetAuthAddsCredentialsFromTheContextsAuthState() throws Exception {
        AuthState authState = new AuthState();
        authState.update(new BasicScheme(), new UsernamePasswordCredentials("alice", "s3cret"));
        HttpContext context = new BasicHttpContext();
        // The interceptor looks up the target auth state under this context attribute.
        context.setAttribute("http.auth.target-scope", authState);
        TargetAuthInterceptor interceptor = new TargetAuthInterceptor();

        HttpRequest get = new BasicHttpRequest("GET", "/cert");
        interceptor.process(get, context);
        Header authorization = get.getFirstHeader("Authorization");
        // The expected value is the Basic header the scheme forms from the credentials set above.
        assertEquals("Basic YWxpY2U6czNjcmV0", authorization.getValue());
    }

    @Test
    public void targetAuthLeavesConnectExistingHeaderAndMissingStateAlone() throws Exception {
        AuthState authState = new AuthState();
        authState.update(new BasicScheme(), new UsernamePasswordCredentials("alice", "s3cret"));
        HttpContext context = new BasicHttpContext();
        context.setAttribute("http.auth.target-scope", authState);
        TargetAuthInterceptor interceptor = new TargetAuthInterceptor();

        HttpRequest connect = new BasicHttpRequest("CONNECT", "example.org:443");
        interceptor.process(connect, context);
        // CONNECT requests get no credentials even when a state is present.
        assertFalse(connect.containsHeader("Authorization"));

        HttpRequest own = new BasicHttpRequest("GET", "/cert");
        own.addHeader("Authorization", "Bearer token");
        interceptor.process(own, context);
        // A request that already has Authorization keeps its single header unchanged.
        assertEquals(1, own.getHeaders("Authorization").length);
        assertEquals("Bearer token", own.getFirstHeader("Authorization").getValue());

        HttpRequest noState = new BasicHttpRequest("GET", "/cert");
        // A context without the attribute adds nothing and does not throw.
        interceptor.process(noState, new BasicHttpContext());
        assertFalse(noState.containsHeader("Authorization"));
    }
}
