package app.ekyc;

import org.json.JSONObject;

/** Receives a JSON answer from the digital-ID server, or why there is none. */
public interface JsonResultListener {
    void onSuccess(JSONObject result);

    void onError(String message);
}
