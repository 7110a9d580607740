/*
 * Runs 2D face detection through a remote delegate held in DelegateRegistry. setup stores the
 * context and binds the delegate. detectFaces2D then packs a VisionFrame into a parcel frame,
 * converts the options and calls detectFacesSync, which initializes the delegate once before
 * calling its detectFaces. The returned FaceInfo items are filtered by passesFilter, converted by
 * FaceResultConverter and can be cut down to the single largest face. The singleton's initialized
 * flag is guarded by the instance monitor, and failures are logged and give an empty or partial
 * list rather than an exception.
 */
package app.face;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.IInterface;
import android.os.SystemClock;

import com.huawei.hms.feature.dynamic.ObjectWrapper;

import vision.DetectContext;
import vision.VisionFrame;
import vision.face.Face;
import vision.face.FaceDetectorOptions;
import vision.face.parcel.DetectorOptions;
import vision.face.parcel.FaceInfo;
import vision.face.parcel.IRemoteFaceDetectorDelegate;

import app.host.DelegateHost;
import app.loader.DelegateLoader;
import app.log.FaceLog;
import app.util.DelegateRegistry;
import app.util.StringUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程二维人脸检测器
 *
 */
public class RemoteFaceDetector {
    private static final String TAG = "RemoteFaceDetector";

    private static volatile Object lock = new Object();

    /**
     * 是否初始化
     */
    private boolean initialized = false;

    private RemoteFaceDetector() {
    }

    /**
     * Mutates faceResult in place. It empties the landmarks when the key point type is 0 and the
     * contours when the shape mode is 3, so no Face built later carries them. Returning false
     * drops the face.
     */
    private boolean passesFilter(FaceInfo faceResult, VisionFrame frame,
                                 FaceDetectorOptions options) {
        if (options.getKeyPointType() == 0) {
            faceResult.landmarks = new ArrayList<>();
        }
        if (options.getShapeMode() == 3) {
            faceResult.contours = new ArrayList<>();
        }

        float minFaceSize = options.getMinFaceProportion();
        if ((minFaceSize >= 0) && (minFaceSize <= 1)) {
            // The size check runs only when minFaceProportion is in [0, 1] and the rotation is
            // neither 0 nor 2. It then compares the face width with the frame height. Example:
            // width 40, height 480 and minimum 0.1 give 40/480 ≈ 0.083 <= 0.1, so the face is
            // rejected. A width or frame height of 0 also rejects, which avoids dividing by zero.
            if ((!(frame.getMetadata().getRotation() == 0) && !(frame.getMetadata().getRotation() == 2))) {
                float frameLength = frame.getMetadata().getHeight();

                // 尺寸为0或相对帧过小的人脸被丢弃
                if ((faceResult.width == 0) || (frameLength == 0)
                        || (faceResult.width / frameLength <= minFaceSize)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * INSTANCE is built when getInstance first touches this holder, so creation is lazy and the
     * JVM's class initialization makes it thread-safe.
     */
    private abstract static class InstanceHolder {
        final static RemoteFaceDetector INSTANCE = new RemoteFaceDetector();
    }

    public static RemoteFaceDetector getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 绑定代理
     *
     * @param context 应用context
     */
    private void bindDelegate(Context context) {
        // Binds into the shared registry, from which initialize and detectFacesSync later read the
        // delegate.
        DelegateLoader.getInstance().bind(context, DelegateRegistry.getInstance());
    }

    /**
     * 将公共的配置转化为darwin的配置
     *
     * @param in 公共配置
     * @return darwin配置
     */
    public FaceDetectorOptions convertConfig(FaceDetectorOptions in) {
        // 取值1与2互换
        int featureType = in.getFeatureType();
        // Feature type values 1 and 2 are swapped, and any other value passes through. For
        // example, 1 becomes 2 and 0 stays 0.
        if (featureType == 1) {
            featureType = 2;
        } else if (featureType == 2) {
            featureType = 1;
        }
        int performanceType = in.getPerformanceType();
        // Performance type is reduced to two values: 2 becomes 1, and every other value, including
        // 1, becomes 2.
        if (performanceType == 2) {
            performanceType = 1;
        } else {
            performanceType = 2;
        }
        // Returns a new options object and leaves the input untouched. The other fields are copied
        // in constructor order.
        return new FaceDetectorOptions(
            in.getKeyPointType(),
            in.getShapeMode(),
            featureType,
            performanceType,
            in.isPoseDisabled(),
            in.isTracingAllowed(),
            in.getTracingMode(),
            in.isMaxSizeFaceOnly(),
            in.getMinFaceProportion());
    }

    /**
     * 同步调用
     *
     * @param context     context
     * @param settings    settings
     * @param inputFrame  inputFrame
     * @param config      config
     * @return result
     */
    public synchronized List<FaceInfo> detectFacesSync(Context context, Bundle settings,
                                                       vision.face.parcel.VisionFrame inputFrame,
                                                       DetectorOptions config) {
        // This empty list is returned on failed initialization, on a missing delegate or when the
        // remote call throws.
        List<FaceInfo> outputFaces = new ArrayList<>();

        // A failed attempt leaves initialized false, so the next call retries. initialize locks
        // the same monitor this synchronized method already holds, and the lock is reentrant.
        if (!initialized) {
            // synchronize detect, sync initialize
            if (initialize(context, config) >= 0) {
                initialized = true;
            }
        }

        if (!initialized) {
            FaceLog.info(TAG, "Detect Initialed is false");
            return outputFaces;
        }

        DelegateHost host = DelegateRegistry.getInstance();
        IInterface delegate = host.getDelegate();
        if (delegate == null) {
            FaceLog.info(TAG, "Detect delegate is null");
            return outputFaces;
        }
        try {
            // The delegate is cast to IRemoteFaceDetectorDelegate, and a failed cast is caught
            // below. The delegate may return null, which detectFaces2D checks for.
            outputFaces = ((IRemoteFaceDetectorDelegate) delegate)
                .detectFaces(settings, inputFrame, config);
        } catch (Exception e) {
            FaceLog.error(TAG, "Detect Exception e: " + e);
        }
        return outputFaces;
    }

    /**
     * 进行远程代理二维人脸检测
     *
     * @param inputFrame    frame
     * @param config        config
     * @param detectContext context
     * @return result
     */
    public List<Face> detectFaces2D(VisionFrame inputFrame, FaceDetectorOptions config,
                                    DetectContext detectContext) {
        FaceLog.info(TAG, "enter detect2DFromRemote");
        List<Face> faceResultList = new ArrayList<>();

        vision.face.parcel.VisionFrame frame = new vision.face.parcel.VisionFrame();
        try {
            int format = ImageFormat.NV21;
            ByteBuffer buffer = inputFrame.getBuffer();
            // A null or empty buffer switches to the bitmap path and sends format code 117 in
            // place of NV21.
            if (buffer == null || buffer.remaining() == 0) {
                // no byte data, use the bitmap
                frame.setBitmap(inputFrame.getBitmap());
                format = 117;
            } else {
                // Copies only the remaining bytes. ByteBuffer.get advances the caller's buffer
                // position to its limit.
                int byteBufferSize = buffer.remaining();
                byte[] bufferBytes = new byte[byteBufferSize];
                buffer.get(bufferBytes, 0, byteBufferSize);
                frame.setImageData(bufferBytes);
            }
            frame.setTimestampMillis(inputFrame.getMetadata().getTimestamp());
            frame.setRotation(inputFrame.getMetadata().getRotation());
            frame.setWidth(inputFrame.getMetadata().getWidth());
            frame.setHeight(inputFrame.getMetadata().getHeight());
            frame.setFormat(format);
            frame.setFrameId(inputFrame.getMetadata().getFrameId());

            // Options are converted twice: convertConfig remaps the feature and performance
            // values, then toNativeConfig copies them into parcel form. passesFilter and the
            // largest-face step below still read the original config.
            DetectorOptions nativeConfig = FaceResultConverter.toNativeConfig(convertConfig(config));
            Bundle settings = detectContext.getSettings();

            long startTime = SystemClock.elapsedRealtime();

            List<FaceInfo> faceParcelList = detectFacesSync(detectContext.getContext(), settings,
                    frame, nativeConfig);

            long finishTime = SystemClock.elapsedRealtime();
            StringBuilder res = new StringBuilder();
            res.append("Total duration 06===").append((finishTime - startTime));

            // A null list from the delegate ends detection with an empty result.
            if (faceParcelList == null) {
                FaceLog.error(TAG, "detect fail, :  faceParcelList is null");
                return faceResultList;
            }
            for (FaceInfo faceResult : faceParcelList) {
                if (passesFilter(faceResult, inputFrame, config)) {
                    faceResultList.add(FaceResultConverter.toFaceResult(faceResult));
                }
            }
            // With max-size-only set, keeps the face with the largest width × height. Because the
            // test is <=, a later face wins a tie. Example: 10×10, 20×5 and 5×20 all have area
            // 100, so the 5×20 face is kept.
            if (config.isMaxSizeFaceOnly() && !faceResultList.isEmpty()) {
                Face maxFace = null;
                for (Face f : faceResultList) {
                    if ((maxFace == null)
                            || (maxFace.getWidth() * maxFace.getHeight() <= f.getWidth() * f.getHeight())) {
                        maxFace = f;
                    }
                }
                faceResultList = new ArrayList<>();
                faceResultList.add(maxFace);
            }
        } catch (RuntimeException e) {
            FaceLog.error(TAG, StringUtils.newBuilder("detect exception e: ").append(e.getMessage()).toString());
        } catch (Exception e) {
            FaceLog.error(TAG, StringUtils.newBuilder("detect exception e:  ").append(e.getMessage()).toString());
        }
        return faceResultList;
    }

    /**
     * initialize params
     * Initialize synchronously.
     *
     * @param context context
     * @param params  params
     * @return result
     */
    public int initialize(Context context, DetectorOptions params) {
        // Locks the same monitor as detectFacesSync. It returns 0 if already initialized, -1 for a
        // missing delegate or an exception, and otherwise the delegate's code, where a negative
        // value means failure.
        synchronized (this) {
            FaceLog.info(TAG, "enter initialize");
            if (initialized) {
                return 0;
            }
            int result;
            DelegateHost registery = DelegateRegistry.getInstance();
            IInterface delegate = registery.getDelegate();
            if (delegate == null) {
                result = -1;
                FaceLog.info(TAG, "initialize delegate is null");
                return result;
            }
            try {
                // The context passed to the delegate comes from the registry as set by setup, not
                // from the context parameter. It is wrapped with ObjectWrapper for the delegate
                // call.
                Context appContext = registery.getContext();
                result = ((IRemoteFaceDetectorDelegate) delegate)
                    .initialize(ObjectWrapper.wrap(appContext), params);
                initialized = (result >= 0);
                String res = initialized ? "initialize success" : "initialize failure";
                FaceLog.error(TAG, res);
            } catch (Exception e) {
                FaceLog.error(TAG, "Initialize Exception e: " + e);
                result = -1;
            }

            return result;
        }
    }

    /**
     * 检查代理是否可用
     *
     * @param context context
     * @return result
     */
    public boolean isAvailable(Context context) {
        // Availability is decided by DelegateLoader against the shared registry.
        return DelegateLoader.getInstance().isAvailable(context, DelegateRegistry.getInstance());
    }

    /**
     * 绑定Delegate
     *
     * @param context context
     */
    public synchronized void setup(Context context) {
        // 调用设置上下文
        DelegateRegistry.getInstance().setContext(context);
        // 调用绑定
        bindDelegate(context);
    }

}
