/*
 * Runs one CountDownTimer at a time and publishes its progress as LiveData. remainingMillis is set
 * at start, at each one-second tick and to 0 at the end, and finished turns true only when the
 * timer completes. Clearing the ViewModel cancels the timer.
 */
package app.ekyc;

import android.os.CountDownTimer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The OTP's countdown: the time left, each second, and whether it has run out. */
public class OtpTimerViewModel extends ViewModel {

    private final MutableLiveData<Long> remainingMillis = new MutableLiveData<>();
    private final MutableLiveData<Boolean> finished = new MutableLiveData<>(false);
    private CountDownTimer timer;

    public LiveData<Long> getRemainingMillis() {
        return remainingMillis;
    }

    public LiveData<Boolean> getFinished() {
        return finished;
    }

    public void startCountdown(long millis) {
        // A restart cancels the running timer so two timers never write the same LiveData.
        if (timer != null) {
            timer.cancel();
        }
        // setValue requires the main thread, so startCountdown must be called there.
        finished.setValue(false);
        remainingMillis.setValue(millis);
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis.setValue(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Set to 0 explicitly because the last tick arrives with time still left, e.g. a
                // 60000 countdown ends with a tick near 1000, then this 0.
                remainingMillis.setValue(0L);
                finished.setValue(true);
            }
        }.start();
    }

    @Override
    protected void onCleared() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
