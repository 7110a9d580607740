package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.jcodec.common.model.Picture;

/**
 * Stands in for the eKYC backend's ekyc110 endpoints, on the sessions of {@link EkycEndpoints}: the
 * record of each session's ID document (front and back, as the backend's document step stores
 * them), liveness of an uploaded MP4, and face matching of a photo or of the video's first frame
 * against the document's front, all computed from the uploads the way EkycEndpoints does.
 */
final class Ekyc110Endpoints {
    /** ID-1 cards are 85.60 x 53.98 mm; a document photo whose sides are near that ratio is read. */
    private static final double ID1_RATIO = 85.60 / 53.98;

    private static final Map<String, JsonObject> fronts = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> backs = new ConcurrentHashMap<>();
    private static final Map<String, Double> frontLuma = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> results = new ConcurrentHashMap<>();

    private Ekyc110Endpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/api/ekyc110/document", ex -> EkycEndpoints.withSession(ex, Ekyc110Endpoints::document));
        server.createContext("/api/ekyc110/liveness", ex -> EkycEndpoints.withSession(ex, Ekyc110Endpoints::liveness));
        server.createContext("/api/ekyc110/face-match", ex -> EkycEndpoints.withSession(ex, Ekyc110Endpoints::faceMatch));
        server.createContext("/api/ekyc110/liveness-matching", ex -> EkycEndpoints.withSession(ex, Ekyc110Endpoints::livenessMatching));
    }

    /** Records one side of the session's ID document: side, countryCode, idType, idNumber, image. */
    private static void document(HttpExchange exchange, String sessionId) throws Exception {
        Map<String, byte[]> parts = EkycEndpoints.multipart(exchange);
        byte[] image = parts.get("image");
        BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        boolean front = "front".equals(EkycEndpoints.text(parts, "side"));
        String idNumber = EkycEndpoints.text(parts, "idNumber");
        JsonObject record = new JsonObject();
        String error = null;
        if (picture == null || Math.abs((double) picture.getWidth() / picture.getHeight() - ID1_RATIO) > 0.15) {
            error = "Fail to perform segmentation";
        } else if (idNumber.isEmpty()) {
            error = "Invalid or missing ID number";
        } else if (!front && fronts.containsKey(sessionId)
                && !idNumber.equals(fronts.get(sessionId).getAsJsonObject("data").get("idNumber").getAsString())) {
            error = "Front / back ID number not matched";
        }
        if (error == null) {
            JsonObject data = new JsonObject();
            data.addProperty("countryCode", EkycEndpoints.text(parts, "countryCode"));
            data.addProperty("idType", EkycEndpoints.text(parts, "idType"));
            data.addProperty("idNumber", idNumber);
            record.addProperty("status", "success");
            record.add("data", data);
            if (front) {
                frontLuma.put(sessionId, EkycEndpoints.meanLuma(picture));
            }
        } else {
            record.addProperty("status", "error");
            record.addProperty("message", error);
        }
        (front ? fronts : backs).put(sessionId, record);
        StandInServer.send(exchange, 200, EkycEndpoints.success(sessionId, record));
    }

    private static void liveness(HttpExchange exchange, String sessionId) throws Exception {
        EkycEndpoints.VideoInfo info = EkycEndpoints.VideoInfo.of(EkycEndpoints.multipart(exchange).get("video"));
        JsonObject data = new JsonObject();
        data.addProperty("livenessDetected", info.frames >= EkycEndpoints.MIN_LIVE_FRAMES);
        data.addProperty("frames", info.frames);
        StandInServer.send(exchange, 200, EkycEndpoints.success(sessionId, data));
    }

    private static void faceMatch(HttpExchange exchange, String sessionId) throws Exception {
        byte[] face = EkycEndpoints.multipart(exchange).get("face");
        BufferedImage picture = face == null ? null : ImageIO.read(new ByteArrayInputStream(face));
        if (picture == null) {
            StandInServer.send(exchange, 400, EkycEndpoints.error("400", "No face image"));
            return;
        }
        JsonObject data = new JsonObject();
        addMatch(data, sessionId, EkycEndpoints.meanLuma(picture), true);
        StandInServer.send(exchange, 200, EkycEndpoints.success(sessionId, data));
    }

    /** Liveness and matching in one answer, with the session's document record beside the data. */
    private static void livenessMatching(HttpExchange exchange, String sessionId) throws Exception {
        Map<String, byte[]> parts = EkycEndpoints.multipart(exchange);
        EkycEndpoints.VideoInfo info = EkycEndpoints.VideoInfo.of(parts.get("video"));
        boolean live = info.frames >= EkycEndpoints.MIN_LIVE_FRAMES;
        JsonObject data = new JsonObject();
        data.addProperty("livenessDetected", live);
        data.addProperty("frames", info.frames);
        addMatch(data, sessionId, info.firstLuma, live);
        results.put(sessionId, data);
        if ("true".equals(EkycEndpoints.text(parts, "exportFace")) && info.frames > 0) {
            data.addProperty("faceImage", firstFrame(info.first));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.addProperty("sessionId", sessionId);
        answer.add("data", data);
        answer.add("idFront", document(fronts, sessionId));
        answer.add("idBack", document(backs, sessionId));
        StandInServer.send(exchange, 200, answer.toString());
    }

    /** The session's last liveness and matching result, or null before one. */
    static JsonObject result(String sessionId) {
        return results.get(sessionId);
    }

    /** The ID number read from the session's document front, or "" without one. */
    static String idNumber(String sessionId) {
        JsonObject front = fronts.get(sessionId);
        return front != null && front.has("data") ? front.getAsJsonObject("data").get("idNumber").getAsString() : "";
    }

    /** The score compares the face's brightness with the document front's, as EkycEndpoints does. */
    private static void addMatch(JsonObject data, String sessionId, double faceLuma, boolean seen) {
        Double reference = frontLuma.get(sessionId);
        double score = reference == null || !seen ? 0 : EkycEndpoints.matchScore(reference, faceLuma);
        boolean match = score >= 70;
        data.addProperty("faceIsMatch", match);
        data.addProperty("score", score);
        // 1 = accepted, 2 = pending a manual review, 0 = rejected.
        data.addProperty("ekycAcceptanceStatus", match ? (score >= 90 ? 1 : 2) : 0);
    }

    /** The video's first frame, its luma as a grey JPEG, in Base64. */
    private static String firstFrame(Picture picture) throws Exception {
        BufferedImage image = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        byte[] luma = picture.getPlaneData(0);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                image.getRaster().setSample(x, y, 0, luma[y * picture.getPlaneWidth(0) + x] + 128);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return Base64.getEncoder().encodeToString(jpeg.toByteArray());
    }

    private static JsonObject document(Map<String, JsonObject> records, String sessionId) {
        JsonObject record = records.get(sessionId);
        if (record == null) {
            record = new JsonObject();
            record.addProperty("status", "error");
            record.addProperty("message", "No document for this session");
        }
        return record;
    }
}
