package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the digital-ID backend's endpoints: the e-mail OTP (six random digits, five minutes,
 * three tries), the revocation checks (name and IC hashes against the certificate holders, then the
 * eKYC session's result and ID card at the eKYC backend, after which the certificate is revoked), the maintenance status and the error log.
 * The OTP goes to a stand-in outbox ({@link #sentCode}) in place of the e-mail.
 */
public final class DigitalIdEndpoints {

    static final int OTP_TRIES = 3;
    static final int OTP_SENDS = 3;
    /** How long an OTP holds; five minutes, as the app's countdown. */
    public static volatile long otpLifetimeMillis = 300_000;

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Otp> otps = new ConcurrentHashMap<>();
    private static final Map<String, Integer> sends = new ConcurrentHashMap<>();
    private static final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** Certificate holders by IC hash; the revocation sessions by session id. */
    private static final Map<String, Holder> holders = new ConcurrentHashMap<>();
    private static final Map<String, Holder> revocations = new ConcurrentHashMap<>();
    private static final List<String> errorLog = Collections.synchronizedList(new ArrayList<>());
    private static volatile long maintenanceStart;
    private static volatile long maintenanceEnd;
    private static volatile String maintenanceMessage;

    private static final class Otp {
        final String code;
        final long expires;
        int tries;

        Otp(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private static final class Holder {
        final String icHash;
        final String nameHash;
        volatile String certStatus;

        Holder(String icHash, String nameHash, String certStatus) {
            this.icHash = icHash;
            this.nameHash = nameHash;
            this.certStatus = certStatus;
        }
    }

    private DigitalIdEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/otp/request", post(DigitalIdEndpoints::requestOtp));
        server.createContext("/otp/verify", post(DigitalIdEndpoints::verifyOtp));
        server.createContext("/revoke/verify-hash", post(DigitalIdEndpoints::verifyHash));
        server.createContext("/revoke/verify-face", post(DigitalIdEndpoints::verifyFace));
        server.createContext("/error-log", post(body -> {
            errorLog.add(body.toString());
            return reply(200, null, "logged", null);
        }));
        server.createContext("/maintenance", exchange -> {
            long now = System.currentTimeMillis();
            JsonObject json = new JsonObject();
            json.addProperty("maintenance_mode", now >= maintenanceStart && now < maintenanceEnd ? 1 : 0);
            json.addProperty("maintenance_start_date", String.valueOf(maintenanceStart));
            json.addProperty("maintenance_end_date", String.valueOf(maintenanceEnd));
            if (maintenanceMessage != null) {
                json.addProperty("maintenance_message", maintenanceMessage);
            }
            StandInServer.send(exchange, 200, json.toString());
        });
    }

    /** Adds a certificate holder ("Valid", "Revoked", "Expired" or "Not exist") to the registry. */
    public static void addHolder(String name, String ic, String certStatus) {
        holders.put(sha256(ic), new Holder(sha256(ic), sha256(name.toUpperCase().trim()), certStatus));
    }

    public static String certStatus(String ic) {
        Holder holder = holders.get(sha256(ic));
        return holder == null ? null : holder.certStatus;
    }

    /** The last OTP sent to that e-mail address. */
    public static String sentCode(String email) {
        return outbox.get(email);
    }

    public static void scheduleMaintenance(long start, long end, String message) {
        maintenanceStart = start;
        maintenanceEnd = end;
        maintenanceMessage = message;
    }

    public static List<String> errorLog() {
        return new ArrayList<>(errorLog);
    }

    private static String[] requestOtp(JsonObject body) {
        String session = text(body, "sessionId");
        String email = text(body, "email");
        if (session.isEmpty()) {
            return reply(400, "108", "Session not found", null);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply(400, "109", "Invalid e-mail address", null);
        }
        if (sends.merge(session, 1, Integer::sum) > OTP_SENDS) {
            return reply(429, "110", "Too many OTP requests", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        otps.put(session, new Otp(code, System.currentTimeMillis() + otpLifetimeMillis));
        outbox.put(email, code);
        return reply(200, null, "OTP sent", null);
    }

    private static String[] verifyOtp(JsonObject body) {
        String session = text(body, "sessionId");
        String given = text(body, "otp");
        Otp otp = otps.get(session);
        if (otp == null) {
            return reply(404, "108", "No OTP for this session", null);
        }
        if (!given.matches("\\d{6}")) {
            return reply(400, "106", "The OTP has six digits", null);
        }
        if (System.currentTimeMillis() > otp.expires) {
            otps.remove(session);
            return reply(400, "102", "OTP expired", null);
        }
        if (!otp.code.equals(given)) {
            if (++otp.tries >= OTP_TRIES) {
                otps.remove(session);
                return reply(429, "103", "Too many wrong OTPs", null);
            }
            return reply(400, "101", "Wrong OTP", null);
        }
        otps.remove(session);
        return reply(200, null, "OTP verified", null);
    }

    private static String[] verifyHash(JsonObject body) {
        String session = text(body, "sessionId");
        String nameHash = text(body, "nameHash");
        Holder holder = holders.get(text(body, "icHash"));
        if (session.isEmpty()) {
            return reply(400, "501", "Revocation session not found", null);
        }
        if (holders.values().stream().noneMatch(h -> h.nameHash.equals(nameHash))) {
            return reply(404, "502", "Name not found", null);
        }
        if (holder == null) {
            return reply(404, "503", "IC number not found", null);
        }
        if (!holder.nameHash.equals(nameHash)) {
            return reply(400, "504", "Name and IC number do not match", null);
        }
        revocations.put(session, holder);
        JsonObject data = new JsonObject();
        data.addProperty("status", "2000");
        data.addProperty("certStatus", holder.certStatus);
        return reply(200, null, "Verified", data);
    }

    private static String[] verifyFace(JsonObject body) {
        String session = text(body, "sessionId");
        Holder holder = revocations.get(session);
        if (holder == null) {
            return reply(404, "601", "Revocation session not found", null);
        }
        if (!"Valid".equals(holder.certStatus)) {
            return reply(400, "610", "Certificate cannot be revoked", null);
        }
        // The eKYC backend's record of that session: its liveness and matching, and the ID card read in it.
        String ekycSession = text(body, "ekycSessionId");
        JsonObject result = Ekyc110Endpoints.result(ekycSession);
        if (!EkycEndpoints.isSession(ekycSession)) {
            return reply(400, "603", "eKYC session not found", null);
        }
        if (result == null) {
            return reply(400, "604", "eKYC result not complete", null);
        }
        if (!result.get("livenessDetected").getAsBoolean()) {
            return reply(400, "607", "Liveness not detected", null);
        }
        if (!result.get("faceIsMatch").getAsBoolean()) {
            return reply(400, "606", "Face not matched", null);
        }
        if (!holder.icHash.equals(sha256(Ekyc110Endpoints.idNumber(ekycSession).replaceAll("\\D", "")))) {
            return reply(400, "608", "eKYC ID number does not match", null);
        }
        revocations.remove(session);
        holder.certStatus = "Revoked";
        JsonObject data = new JsonObject();
        data.addProperty("status", "2000");
        return reply(200, null, "Certificate revoked", data);
    }

    /** {status code, JSON body}: {"status", "code", "message", "data"}. */
    private static String[] reply(int status, String code, String message, JsonObject data) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status == 200 ? "success" : "error");
        if (code != null) {
            json.addProperty("code", code);
        }
        json.addProperty("message", message);
        if (data != null) {
            json.add("data", data);
        }
        return new String[]{String.valueOf(status), json.toString()};
    }

    private interface Endpoint {
        String[] answer(JsonObject body);
    }

    private static HttpHandler post(Endpoint endpoint) {
        return exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandInServer.send(exchange, 405, "{\"status\":\"error\",\"message\":\"POST only\"}");
                return;
            }
            String[] answer;
            try {
                answer = endpoint.answer(JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject());
            } catch (RuntimeException e) {
                answer = reply(400, null, "Bad request", null);
            }
            StandInServer.send(exchange, Integer.parseInt(answer[0]), answer[1]);
        };
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString().trim() : "";
    }

    private static String sha256(String value) {
        return EkycEndpoints.sha256(value.getBytes(StandardCharsets.UTF_8));
    }
}
