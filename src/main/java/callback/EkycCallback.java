/*
 * Receives an eKYC result object, or an error message as text.
 */
package callback;

public interface EkycCallback {

    void onSuccess(Object json);

    void onError(String error);
}
