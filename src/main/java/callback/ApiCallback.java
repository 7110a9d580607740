/*
 * Receives an API call's result, or the exception when it fails; ApiClient passes the body as a
 * String, on the main thread.
 */
package callback;

public interface ApiCallback {

    void onSuccess(Object res);

    void onError(Exception ex);
}
