/*
 * Converts between the public face-detection types and the parcel types exchanged with the remote
 * detector. toNativeConfig copies public options into a DetectorOptions, and toFaceResult rebuilds
 * a Face from a FaceInfo by mapping its landmarks, contours, mouth points and probability fields.
 * The package-level helpers each map one parcel element, and each 3D vector becomes a Point2F
 * carrying x, y and z. The class keeps no state, so its static methods can be called in any order.
 */
package app.face;

import android.graphics.PointF;

import vision.Point2F;
import vision.face.Face;
import vision.face.FaceAttributes;
import vision.face.FaceContour;
import vision.face.FaceDetectorOptions;
import vision.face.FaceFeatures;
import vision.face.FaceLandmark;
import vision.face.parcel.DetectorOptions;
import vision.face.parcel.FaceInfo;
import vision.face.parcel.FloatVector3;

import app.log.FaceLog;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸结果转换
 *
 */
public abstract class FaceResultConverter {

    /**
     * 转换为darwin配置
     *
     * @param options 人脸检测配置
     * @return 参数
     */
    public static DetectorOptions toNativeConfig(FaceDetectorOptions options) {
        DetectorOptions config = new DetectorOptions();
        // Null options yield a DetectorOptions left at its default field values, so the caller
        // always gets a non-null config.
        if (options != null) {
            config.detectionMode = options.getKeyPointType();
            config.landmarkMode = options.getShapeMode();
            config.classificationMode = options.getFeatureType();
            config.performanceMode = options.getPerformanceType();
            // Debug output is forced off whatever the options say.
            config.debugEnabled = false;
            config.processingEnabled = options.isPoseDisabled();
            config.trackingEnabled = options.isTracingAllowed();
            config.maxFaces = options.getTracingMode();
            config.contourEnabled = options.isMaxSizeFaceOnly();
            config.minFaceSize = options.getMinFaceProportion();
        }
        return config;
    }

    /**
     * 转换为人脸结果
     *
     * @param faceInfo 中间结果参数
     * @return 人脸结果参数
     */
    public static Face toFaceResult(FaceInfo faceInfo) {
        List<FaceLandmark> facePartList = new ArrayList<>();
        // The landmarks list is cast unchecked and read without a null check. Null entries are
        // skipped, so the Face holds only the landmarks that are present.
        for (vision.face.parcel.FaceLandmark nativeFacePart
                : (List<vision.face.parcel.FaceLandmark>) faceInfo.landmarks) {
            if (nativeFacePart != null) {
                facePartList.add(toFacePart(nativeFacePart));
            }
        }
        List<FaceContour> faceShapeList = new ArrayList<>();
        // Runtime exceptions, including a ClassCastException from the unchecked cast, reach the
        // caller. Only checked exceptions are logged, and the contours converted before the
        // failure are kept.
        try {
            for (vision.face.parcel.FaceContour nativeFaceShape
                    : (List<vision.face.parcel.FaceContour>) faceInfo.contours) {
                faceShapeList.add(toFaceShape(nativeFaceShape));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            FaceLog.error("FaceHelper",
                    StringUtils.newBuilder("failed to translate Parcel to MLFaceShape:").append(e.getMessage()).toString());
        }
        List<Point2F> facePoints = new ArrayList<>();
        // Mouth points are optional, and a null list gives an empty point list. Each PointF
        // becomes a two-coordinate Point2F, unlike landmark and contour points, which also carry
        // z.
        if (faceInfo.mouthPoints != null) {
            for (PointF mouthPoint : (List<PointF>) faceInfo.mouthPoints) {
                facePoints.add(new Point2F(mouthPoint.x, mouthPoint.y));
            }
        }

        // The constructor takes the probabilities by position: neutral, smiling, disgust,
        // surprise, sad, angry, fear.
        FaceFeatures faceFeatures = new FaceFeatures(faceInfo.neutralProbability,
                faceInfo.smilingProbability, faceInfo.disgustProbability, faceInfo.surpriseProbability,
                faceInfo.sadProbability, faceInfo.angryProbability, faceInfo.fearProbability);
        FaceAttributes faceAttributes = new FaceAttributes(faceInfo.leftEyeOpenProbability,
                faceInfo.rightEyeOpenProbability, faceInfo.sunGlassProbability, faceInfo.sexProbability,
                faceInfo.hatProbability, faceInfo.moustacheProbability, faceInfo.age);

        return new Face(faceInfo.trackingId, faceInfo.position,
                faceInfo.width, faceInfo.height,
                faceInfo.eulerX, faceInfo.eulerY, faceInfo.eulerZ,
                facePartList, faceShapeList, faceFeatures, faceAttributes, facePoints);
    }

    /**
     * 转换为人脸关键点
     *
     * @param in 中间结果参数
     * @return 关键点
     */
    static FaceLandmark toFacePart(vision.face.parcel.FaceLandmark in) {
        // The landmark type value passes through unchanged.
        return new FaceLandmark(toPoint(in.vector), in.type);
    }

    /**
     * 转换为人脸形状
     *
     * @param in 中间结果参数
     * @return 人脸形状
     */
    static FaceContour toFaceShape(vision.face.parcel.FaceContour in) {
        List<Point2F> points = new ArrayList<>();
        // Contour points keep the parcel's order. Unlike landmarks, entries are not null-checked
        // here.
        for (FloatVector3 vector : (List<FloatVector3>) in.getVectors()) {
            points.add(toPoint(vector));
        }
        return new FaceContour(in.getType(), points);
    }

    /**
     * 转换为关键点
     *
     * @param in 中间结果参数
     * @return 关键点
     */
    static Point2F toPoint(FloatVector3 in) {
        return new Point2F(in.getXAxis(), in.getYAxis(), in.getZAxis());
    }

}
