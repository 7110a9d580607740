/*
 * Gives the screens two shared UI helpers: a custom error dialog shown one at a time, guarded by
 * dialogShowing, and a toggle that swaps a button's label for a progress bar while work runs.
 */
package app.ekyc;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.LayoutIds;

/**
 * The app screens' base: the error dialog and a button's loading state, shared by the screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True while an error dialog is up; only the dialog's button sets it back to false, so
     * messages arriving meanwhile are dropped.
     */
    protected Boolean dialogShowing = false;

    public void showErrorDialog(String message) {
        if (!dialogShowing) {
            dialogShowing = true;

            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(LayoutIds.layout_dialog_error, null);

            TextView dialogMessage = view.findViewById(IdRes.error_message);
            dialogMessage.setText(message);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.show();

            Button positiveButton = view.findViewById(IdRes.dialog_button);
            positiveButton.setOnClickListener(v -> {
                dialogShowing = false;
                dialog.dismiss();
            });
        }
    }

    public void setLoadingState(Button button, ProgressBar progressBar, Boolean isLoading) {
        if (isLoading) {
            button.setEnabled(false);
            button.setText("");
            progressBar.setVisibility(View.VISIBLE);
        } else {
            button.setEnabled(true);
            // The label is restored to this fixed text, not to whatever the button showed before
            // loading.
            button.setText("Seterusnya");
            progressBar.setVisibility(View.GONE);
        }
    }
}
