package app.ekyc;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app screens' base.
 */
public class BaseActivity extends AppCompatActivity {
}
