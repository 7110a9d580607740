package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.Picture;

/**
 * Stands in for the eKYC backend: sessions opened with a bearer token, liveness checks and feature
 * extraction from the uploaded MP4 (decoded with jcodec), feature-vector verification against the
 * name and IC number given at the liveness check, and user info. Nonces are single use.
 */
final class EkycEndpoints {
    /** A live video has at least this many decodable frames. */
    static final int MIN_LIVE_FRAMES = 10;

    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final Set<String> usedNonces = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> featureOwners = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> userInfo = new ConcurrentHashMap<>();

    private EkycEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/api/ekyc/session", EkycEndpoints::session);
        server.createContext("/api/ekyc/liveness", ex -> withSession(ex, EkycEndpoints::liveness));
        server.createContext("/api/ekyc/features", ex -> withSession(ex, EkycEndpoints::features));
        server.createContext("/api/ekyc/feature-vector/verify", ex -> withSession(ex, EkycEndpoints::verifyFeatureVector));
        server.createContext("/api/ekyc/user-info", ex -> withSession(ex, EkycEndpoints::userInfo));
    }

    interface Handler {
        void handle(HttpExchange exchange, String sessionId) throws Exception;
    }

    private static void session(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        StandInServer.readBody(exchange);
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()
                || auth.substring(7).trim().equals("null")) {
            StandInServer.send(exchange, 401, error("401", "Invalid API token"));
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        JsonObject json = new JsonObject();
        json.addProperty("status", "success");
        json.addProperty("sessionId", sessionId);
        StandInServer.send(exchange, 200, json.toString());
    }

    static boolean isSession(String sessionId) {
        return sessions.contains(sessionId);
    }

    static void withSession(HttpExchange exchange, Handler handler) throws IOException {
        String sessionId = exchange.getRequestHeaders().getFirst("X-Session-Id");
        try {
            if (sessionId == null || !sessions.contains(sessionId)) {
                StandInServer.readBody(exchange);
                StandInServer.send(exchange, 401, error("401", "Invalid session"));
                return;
            }
            handler.handle(exchange, sessionId);
        } catch (Exception e) {
            StandInServer.send(exchange, 400, error("400", "Bad request: " + e.getMessage()));
        }
    }

    private static void liveness(HttpExchange exchange, String sessionId) throws Exception {
        Map<String, byte[]> parts = multipart(exchange);
        byte[] video = parts.get("video");
        VideoInfo info = VideoInfo.of(video);
        JsonObject data = new JsonObject();
        boolean live = info.frames >= MIN_LIVE_FRAMES;
        data.addProperty("livenessDetected", live);
        if (live) {
            String feature = sha256(video);
            featureOwners.put(feature, text(parts, "name") + "|" + text(parts, "icNumber"));
            data.addProperty("featureVector", feature);
        }
        StandInServer.send(exchange, 200, success(sessionId, data));
    }

    private static void features(HttpExchange exchange, String sessionId) throws Exception {
        Map<String, byte[]> parts = multipart(exchange);
        VideoInfo info = VideoInfo.of(parts.get("video"));
        byte[] face = parts.get("face");
        BufferedImage reference = face == null ? null : ImageIO.read(new ByteArrayInputStream(face));
        boolean live = info.frames >= MIN_LIVE_FRAMES;
        // The score compares the reference face's brightness with the video's first frame.
        double score = reference == null || info.frames == 0 ? 0 : matchScore(meanLuma(reference), info.firstLuma);
        boolean match = live && score >= 70;
        JsonObject data = new JsonObject();
        data.addProperty("livenessDetected", live);
        data.addProperty("faceIsMatch", match);
        data.addProperty("score", score);
        // 1 = accepted, 2 = pending a manual review, 0 = rejected.
        data.addProperty("ekycAcceptanceStatus", match ? (score >= 90 ? 1 : 2) : 0);
        if ("true".equals(text(parts, "exportFace")) && face != null) {
            data.addProperty("faceImage", Base64.getEncoder().encodeToString(face));
        }
        StandInServer.send(exchange, 200, success(sessionId, data));
    }

    private static void verifyFeatureVector(HttpExchange exchange, String sessionId) throws Exception {
        JsonObject request = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        if (!freshNonce(exchange, request)) {
            return;
        }
        String fvSessionId = string(request, "fvSessionId");
        String owner = featureOwners.get(string(request, "featureVector"));
        if (fvSessionId.isEmpty() || owner == null) {
            StandInServer.send(exchange, 400, error("400", fvSessionId.isEmpty() ? "Missing face verify session" : "Unknown feature vector"));
            return;
        }
        String[] nameAndIc = owner.split("\\|", -1);
        boolean nameMatches = nameAndIc[0].equalsIgnoreCase(string(request, "name"));
        boolean icMatches = nameAndIc[1].replace("-", "").equals(string(request, "icNumber").replace("-", ""));
        JsonObject data = new JsonObject();
        data.addProperty("faceIsMatch", nameMatches && icMatches);
        data.addProperty("score", (nameMatches ? 50.0 : 0) + (icMatches ? 50.0 : 0));
        StandInServer.send(exchange, 200, success(fvSessionId, data));
    }

    private static void userInfo(HttpExchange exchange, String sessionId) throws Exception {
        JsonObject request = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        if (!freshNonce(exchange, request)) {
            return;
        }
        userInfo.put(string(request, "icNumber"), request);
        StandInServer.send(exchange, 200, success(sessionId, new JsonObject()));
    }

    private static boolean freshNonce(HttpExchange exchange, JsonObject request) throws IOException {
        String nonce = string(request, "nonce");
        if (nonce.isEmpty() || !usedNonces.add(nonce)) {
            StandInServer.send(exchange, 409, error("409", "Nonce already used"));
            return false;
        }
        return true;
    }

    /** 100 for the same mean brightness, down to 0 for black against white. */
    static double matchScore(double referenceLuma, double faceLuma) {
        return Math.round(1000 - Math.abs(referenceLuma - faceLuma) * 1000 / 255) / 10.0;
    }

    static final class VideoInfo {
        int frames;
        Picture first;
        double firstLuma;

        static VideoInfo of(byte[] video) {
            VideoInfo info = new VideoInfo();
            if (video == null) {
                return info;
            }
            try {
                FrameGrab grab = FrameGrab.createFrameGrab(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(video)));
                Picture picture;
                while ((picture = grab.getNativeFrame()) != null) {
                    if (info.frames++ == 0) {
                        info.first = picture.cloneCropped();
                        long sum = 0;
                        byte[] luma = picture.getPlaneData(0);
                        for (byte b : luma) {
                            sum += b + 128;
                        }
                        info.firstLuma = (double) sum / luma.length;
                    }
                }
            } catch (Exception e) {
                // Not a decodable MP4: no frames.
            }
            return info;
        }
    }

    static double meanLuma(BufferedImage image) {
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum += (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
            }
        }
        return (double) sum / (image.getWidth() * image.getHeight());
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
            parts.put(name, content.toByteArray());
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String success(String sessionId, JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "success");
        json.addProperty("sessionId", sessionId);
        json.add("data", data);
        return json.toString();
    }

    static String error(String code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "error");
        json.addProperty("code", code);
        json.addProperty("message", message);
        return json.toString();
    }
}
