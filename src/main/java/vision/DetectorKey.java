/*
 * Pairs two values into a map key whose equality and hash follow both values.
 */
package vision;

import java.util.Objects;

/**
 * A cache key made of two parts; keys with equal parts are equal.
 */
public final class DetectorKey {
    private final Object first;
    private final Object second;

    private DetectorKey(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public static DetectorKey of(Object first, Object second) {
        return new DetectorKey(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DetectorKey)) {
            return false;
        }
        DetectorKey other = (DetectorKey) obj;
        // Either part may be null; Objects.equals treats two nulls as equal.
        return Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts equals compares, so equal keys always hash alike.
        return Objects.hash(this.first, this.second);
    }
}
