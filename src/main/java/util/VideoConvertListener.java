/*
 * Receives the converter's outcome: "success" or the error's message text.
 */
package util;

public interface VideoConvertListener {
    void onConverted(String result);
}
