package my.bririlia.signetclient;

/** Told how a signing session ended: status 0 when confirmed (and signed where the action signs). */
public interface SignCallback {
    void onSignResult(int status, String action);
}
