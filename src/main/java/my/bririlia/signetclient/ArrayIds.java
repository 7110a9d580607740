package my.bririlia.signetclient;

/** Arrays: cert_numbers and cert_icons list their entries in the same order. */
public final class ArrayIds {
    public static final int cert_numbers = R.array.cert_numbers;
    public static final int cert_icons = R.array.cert_icons;

    private ArrayIds() {
    }
}
