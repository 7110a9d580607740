package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.ApiClient;

/**
 * The SDK's shared state: the initialised API client, the last location, the cache directory and
 * the face captured for matching.
 */
public class SdkConfig {

    public static ApiClient apiClient;
    public static String location = "0,0";
    public static String storage;
    public static Bitmap capturedFace;

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Adds (or replaces) one string member of the JSON object text. */
    public static String withVideoPath(String json, String key, String value) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        object.addProperty(key, value);
        return object.toString();
    }
}
