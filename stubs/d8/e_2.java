package d8;

/** Stands in for the on-device face detector's options (not served by any public registry). */
public class e_2 {
    final int performanceMode;
    final int classificationMode;

    e_2(int performanceMode, int classificationMode) {
        this.performanceMode = performanceMode;
        this.classificationMode = classificationMode;
    }

    /** The options' builder. */
    public static class a_2 {
        private int performanceMode = 1;
        private int classificationMode = 1;

        public a_2 c(int mode) {
            performanceMode = mode;
            return this;
        }

        public a_2 b(int mode) {
            classificationMode = mode;
            return this;
        }

        public e_2 a() {
            return new e_2(performanceMode, classificationMode);
        }
    }
}
