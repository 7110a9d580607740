/*
 * Static holders that the SDK's screens share for the life of the process: the session and
 * message, the result JSON, the language, the reference face path with its error, and five
 * encryption settings. Each setter overwrites the earlier value, which stays until a setter
 * replaces it.
 */
package core;

/**
 * Values the SDK's screens share within one run: the session, the reference face image, the last
 * result and the export encryption settings.
 */
public class AppConstants {

    public static final String LIVENESS_METHOD = "LIVENESS";

    /**
     * These start as non-null defaults, with language "en". Only setFacePath turns a null into an
     * empty string, so the other setters can store null.
     */
    private static String sessionId = "";
    private static String message = "";
    private static String result = "";
    private static String language = "en";
    private static String facePath = "";
    private static String faceError = "";
    /**
     * The encryption settings start as null, and isEncryptionReady treats null and empty alike.
     */
    private static String publicKey;
    private static String privateKey;
    private static String iv;
    private static String salt;
    private static String algorithm;

    public static void setSessionId(String value) {
        sessionId = value;
    }

    public static void setMessage(String value) {
        message = value;
    }

    public static void setResultJson(String value) {
        result = value;
    }

    public static String getResult() {
        return result;
    }

    public static void setLanguage(String value) {
        language = value;
    }

    /** The reference face image; an empty path means none, with faceError telling why. */
    public static void setFacePath(String path, String error) {
        facePath = path == null ? "" : path;
        faceError = error == null ? "" : error;
    }

    public static String getFacePath() {
        return facePath;
    }

    /**
     * Returns the same path as getFacePath, because no separate captured path is kept.
     */
    public static String getCapturedImagePath() {
        return facePath;
    }

    public static String getFaceError() {
        return faceError;
    }

    public static void setEncryption(String publicKeyValue, String privateKeyValue, String ivValue,
                                     String saltValue, String algorithmValue) {
        publicKey = publicKeyValue;
        privateKey = privateKeyValue;
        iv = ivValue;
        salt = saltValue;
        algorithm = algorithmValue;
    }

    public static boolean isEncryptionReady() {
        // True only when all five settings hold non-empty strings. A single null or empty value
        // makes it false.
        return notEmpty(publicKey) && notEmpty(privateKey) && notEmpty(iv) && notEmpty(salt) && notEmpty(algorithm);
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static String getPrivateKey() {
        return privateKey;
    }

    public static String getIv() {
        return iv;
    }

    public static String getSalt() {
        return salt;
    }

    public static String getAlgorithm() {
        return algorithm;
    }
}
