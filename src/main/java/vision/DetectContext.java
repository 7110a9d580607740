package vision;

import android.content.Context;
import android.os.Bundle;

/**
 * What a detector runs with: the application context, the options that key the analyzer cache
 * (the application's package) and the settings sent to the detector service.
 */
public class DetectContext {
    private final Context context;
    private final String options;
    private final Bundle settings;

    public DetectContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = context.getPackageName();
        this.settings = new Bundle();
        this.settings.putString("packageName", this.options);
    }

    public Context getContext() {
        return this.context;
    }

    public String getOptions() {
        return this.options;
    }

    public Bundle getSettings() {
        return this.settings;
    }
}
