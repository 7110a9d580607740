/*
 * Callback that receives the exception a failed task completed with.
 */
package taskapi;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
