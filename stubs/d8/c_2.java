package d8;

/** Stands in for the on-device face detector's factory (not served by any public registry). */
public class c_2 {
    public static d_2 a(e_2 options) {
        // Mode settings tune the real detector's speed; the stand-in has one way to look.
        return new d_2();
    }
}
