package taskapi;

import android.app.Activity;

/**
 * The result of an asynchronous operation, completed once with a result, an exception or by
 * cancellation.
 */
public abstract class Task {

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    public abstract Object getResult();

    public abstract Exception getException();

    public abstract Task addOnSuccessListener(OnSuccessListener listener);

    // The listener is cancelled when the activity stops.
    public abstract Task addOnSuccessListener(Activity activity, OnSuccessListener listener);

    public abstract Task addOnFailureListener(OnFailureListener listener);
}
