package taskapi;

public interface OnCompleteListener {
    void onComplete(Task task);

    // After this returns the listener is never called again.
    void cancel();
}
