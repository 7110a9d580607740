package app.ekyc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The form's input shared by the pages of one screen: the e-mail and the OTP typed for it. */
public class FormViewModel extends ViewModel {

    private final MutableLiveData<String> input = new MutableLiveData<>();
    private String secondaryInput;

    public LiveData<String> getInput() {
        return input;
    }

    public void setInput(String value) {
        input.setValue(value);
    }

    public void setSecondaryInput(String value) {
        secondaryInput = value;
    }

    public void clear() {
        input.setValue(null);
        secondaryInput = null;
    }
}
