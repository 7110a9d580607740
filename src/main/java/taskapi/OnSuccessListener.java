/*
 * Callback that receives the result a task completed successfully with.
 */
package taskapi;

public interface OnSuccessListener {
    void onSuccess(Object result);
}
