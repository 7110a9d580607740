package tracking;

/**
 * Per-analyzer tracking state; the 2D analyzer keeps one but does not track across frames.
 */
public class TrackingState {
}
