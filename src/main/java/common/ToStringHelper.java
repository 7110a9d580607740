/*
 * Builds a class's simple name followed by name=value pairs inside braces: call of(), chain add()
 * for each field, then toString().
 */
package common;

/**
 * Builds "Name{a=1, b=2}" for toString methods.
 */
public final class ToStringHelper {
    private final StringBuilder text;
    private boolean first = true;

    private ToStringHelper(Object obj) {
        this.text = new StringBuilder(obj.getClass().getSimpleName()).append('{');
    }

    public static ToStringHelper of(Object obj) {
        return new ToStringHelper(obj);
    }

    public ToStringHelper add(String name, Object value) {
        if (!this.first) {
            this.text.append(", ");
        }
        this.first = false;
        this.text.append(name).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        // The closing brace goes on a new string and the builder is left unchanged, so toString
        // can be called more than once and add still works afterwards.
        return this.text.toString() + '}';
    }
}
