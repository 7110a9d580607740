/*
 * Robolectric tests that draw filled elliptical faces of one colour over a background of another,
 * as an NV21 byte frame or an ARGB bitmap, and pass them through FaceAnalyzer.analyseFrameAsync.
 * They check the Face list that comes back: how many faces, their bounding boxes, and how
 * maxSizeFaceOnly and minFaceProportion select faces in upright and rotated frames. One test
 * removes the detector service component and expects a successful task with no faces. The last two
 * tests check a FaceAttributes getter and how options pass through
 * RemoteFaceDetector.convertConfig and FaceResultConverter.toNativeConfig.
 */
package vision.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.face.FaceResultConverter;
import app.face.RemoteFaceDetector;
import app.tasks.TaskUtils;
import taskapi.Task;
import vision.DetectContext;
import vision.VisionFrame;
import vision.face.parcel.DetectorOptions;

@RunWith(RobolectricTestRunner.class)
public class FaceAnalyzerTest {
    /**
     * Frame size in pixels; every face box drawn below must fit within 160 by 120.
     */
    private static final int W = 160;
    private static final int H = 120;

    private final Context context = RuntimeEnvironment.getApplication();

    // Each face is {left, top, width, height}, drawn as a filled ellipse.
    private static boolean inFace(int x, int y, int[][] faces) {
        for (int[] f : faces) {
            // Distance from the pixel centre to the ellipse centre, scaled by the semi-axis; for
            // face {50, 20, 40, 60}, column 50 gives (50.5 - 70) / 20 = -0.975 and column 89 gives
            // 0.975, both inside, while column 90 gives 1.025, outside, so the drawn face spans
            // exactly columns 50 to 89.
            float dx = (x + 0.5f - f[0] - f[2] / 2f) / (f[2] / 2f);
            float dy = (y + 0.5f - f[1] - f[3] / 2f) / (f[3] / 2f);
            if (dx * dx + dy * dy <= 1) {
                return true;
            }
        }
        return false;
    }

    private static VisionFrame bitmapFrame(int[][] faces) {
        int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++) {
            // Index i walks the frame row by row, column i % W and row i / W; face pixels get one
            // opaque colour and all others another.
            pixels[i] = inFace(i % W, i / W, faces) ? 0xFFE0AC8A : 0xFF3C5078;
        }
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, W, 0, 0, W, H);
        return new VisionFrame(bitmap);
    }

    private static VisionFrame nv21Frame(int rotation, int[][] faces) {
        // NV21 holds a full-size luma plane of W*H bytes followed by interleaved V,U pairs at half
        // resolution in both directions, so 160 * 120 * 3 / 2 = 28800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean face = inFace(x, y, faces);
                nv21[y * W + x] = (byte) (face ? 180 : 60);
                // Each chroma row serves two luma rows and holds W bytes (W/2 pairs), and x & ~1
                // picks the pair's first byte, so pixel (5, 3) maps to 19200 + 160 + 4 = 19364.
                int chroma = W * H + (y / 2) * W + (x & ~1);
                // The top-left pixel of each 2x2 block is visited first and writes the neutral
                // background pair; any face pixel in the block then overwrites it, so a block
                // touching a face carries the face chroma.
                if (face || (x % 2 == 0 && y % 2 == 0)) {
                    nv21[chroma] = (byte) (face ? 155 : 128);
                    nv21[chroma + 1] = (byte) (face ? 105 : 128);
                }
            }
        }
        return new VisionFrame(ByteBuffer.wrap(nv21), new VisionFrame.Metadata(W, H, rotation, 1000L, 7));
    }

    private List<Face> analyse(FaceDetectorOptions options, VisionFrame frame) throws Exception {
        Task task = FaceAnalyzer.getInstance(new DetectContext(this.context), options).analyseFrameAsync(frame);
        // Polls isComplete every 10 ms for at most 2000 rounds, about 20 seconds, before handing
        // the task to TaskUtils.await for its result.
        for (int i = 0; i < 2000 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return (List<Face>) TaskUtils.await(task);
    }

    /**
     * Only the last two arguments vary between tests; by this helper's parameter names they are
     * maxSizeFaceOnly and minFaceProportion, and the rest stay fixed.
     */
    private static FaceDetectorOptions options(boolean maxSizeFaceOnly, float minFaceProportion) {
        return new FaceDetectorOptions(1, 2, 1, 1, false, false, 2, maxSizeFaceOnly, minFaceProportion);
    }

    @Test
    public void analyseFrameAsyncFindsTheFacesInTheFrame() throws Exception {
        List<Face> one = analyse(new FaceDetectorOptions.Builder().build(),
                nv21Frame(0, new int[][]{{50, 20, 40, 60}}));
        assertEquals(1, one.size());
        // Bounding boxes are right- and bottom-exclusive: left 50 plus width 40 gives 90, and top
        // 20 plus height 60 gives 80.
        assertEquals(new Rect(50, 20, 90, 80), one.get(0).getBoundingBox());

        List<Face> two = analyse(new FaceDetectorOptions.Builder().build(),
                bitmapFrame(new int[][]{{10, 10, 30, 40}, {90, 50, 50, 60}}));
        assertEquals(2, two.size());
        // The two faces are expected in the order they were drawn, the one at left 10 first.
        assertEquals(new Rect(10, 10, 40, 50), two.get(0).getBoundingBox());
        assertEquals(new Rect(90, 50, 140, 110), two.get(1).getBoundingBox());
    }

    @Test
    public void withoutDetectorServiceTheTaskSucceedsWithNoFaces() throws Exception {
        // With the service component removed there is nothing to bind to, yet the task must still
        // succeed, only with an empty list.
        shadowOf(this.context.getPackageManager()).removeService(
                new ComponentName(this.context, "com.huawei.hms.ml.face.FaceDetectorCreator"));
        assertTrue(analyse(new FaceDetectorOptions.Builder().build(),
                nv21Frame(0, new int[][]{{50, 20, 40, 60}})).isEmpty());
    }

    @Test
    public void maxSizeFaceOnlyAndMinFaceProportionSelectFaces() throws Exception {
        int[][] faces = {{10, 10, 30, 40}, {90, 50, 50, 60}};
        // maxSizeFaceOnly keeps only the wider of the two faces, 50 pixels wide against 30.
        List<Face> largest = analyse(options(true, 0.1f), nv21Frame(0, faces));
        assertEquals(1, largest.size());
        assertEquals(50f, largest.get(0).getWidth(), 0f);

        // Rotated frames keep faces wider than minFaceProportion of the frame's height only.
        assertEquals(2, analyse(options(false, 0.2f), nv21Frame(1, faces)).size());
        // At rotation 1 the proportion is taken against the height of 120: 0.2 gives 24, which
        // both the 30- and the 50-wide face exceed, while 0.3 gives 36, leaving only the face at
        // left 90.
        List<Face> big = analyse(options(false, 0.3f), nv21Frame(1, faces));
        assertEquals(1, big.size());
        assertEquals(90, big.get(0).getBoundingBox().left);
    }

    @Test
    public void attributesGiveTheMoustacheProbabilityAsFound() {
        // The sixth constructor argument is the one read back as the moustache probability.
        assertEquals(0.75f, new FaceAttributes(0.9f, 0.8f, 0f, 0.5f, 0f, 0.75f, 30).getMoustacheProbability(), 0f);
    }

    @Test
    public void optionsConvertForTheDetector() {
        FaceDetectorOptions in = new FaceDetectorOptions(0, 3, 1, 1, true, true, 5, true, 0.25f);
        // convertConfig's output is checked on feature and performance type, then toNativeConfig
        // maps it field by field; debugEnabled is expected false, since no field of the input is
        // tested against it.
        FaceDetectorOptions converted = RemoteFaceDetector.getInstance().convertConfig(in);
        assertEquals(2, converted.getFeatureType());
        assertEquals(2, converted.getPerformanceType());
        assertEquals(1, RemoteFaceDetector.getInstance().convertConfig(
                new FaceDetectorOptions(1, 2, 2, 2, false, false, 2, false, 0.1f)).getFeatureType());

        DetectorOptions nativeOptions = FaceResultConverter.toNativeConfig(converted);
        assertEquals(0, nativeOptions.detectionMode);
        assertEquals(3, nativeOptions.landmarkMode);
        assertEquals(2, nativeOptions.classificationMode);
        assertEquals(2, nativeOptions.performanceMode);
        assertTrue(nativeOptions.processingEnabled && nativeOptions.trackingEnabled && nativeOptions.contourEnabled);
        assertEquals(5, nativeOptions.maxFaces);
        assertEquals(0.25f, nativeOptions.minFaceSize, 0f);
        assertEquals(false, nativeOptions.debugEnabled);
    }
}
