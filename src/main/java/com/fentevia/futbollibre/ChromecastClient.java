/*
 * Finds Cast devices on the local /24 subnet, starts the CC1AD845 receiver app on one of them and
 * loads an HLS URL into it, then keeps that connection open for later control commands. Every
 * frame goes out through sendMessage, which hand-encodes a CastMessage protobuf behind a 4-byte
 * big-endian length. Frames come back through readMessage and parseMessage, which decode only the
 * string fields. castStream runs the steps CONNECT, GET_STATUS, an optional STOP, LAUNCH, CONNECT
 * to the app's transport and LOAD, and on PLAYING or BUFFERING hands its socket and streams to
 * startSession. That session lives in static fields guarded by sessionLock; sendControl reuses it
 * when the host matches and disconnect clears it.
 */
package com.fentevia.futbollibre;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends an HLS stream to a Chromecast over the Cast protocol.
 *
 * <p>Messages are <code>CastMessage</code> protobufs with a 4-byte length prefix, sent over TLS;
 * the few fields needed are encoded and decoded by hand.
 */
public abstract class ChromecastClient {

    /**
     * Built once in the static initializer and left null if TLS setup fails. Every createSocket
     * call on it sits inside a try that catches Exception, so a null factory shows up as an
     * ordinary connection failure.
     */
    private static final SSLSocketFactory socketFactory;
    /**
     * Socket of the live session, set by startSession. The reader and heartbeat threads compare it
     * by reference, so threads left over from an older session never touch the state of a newer
     * one.
     */
    private static SSLSocket activeSocket;
    private static DataOutputStream sessionOutput;
    private static String sessionHost;
    private static String sessionTransportId;
    /**
     * -1 means no media session is known. sendControl sends pause and play only when this is above
     * zero.
     */
    private static long mediaSessionId = -1;
    /**
     * Volatile because the reader and heartbeat loops test it without holding sessionLock.
     * disconnect clears it before taking the lock, so those loops can see it early.
     */
    private static volatile boolean sessionActive;
    /**
     * Guards every session field and serializes writes to sessionOutput. Control calls, PONG
     * replies and heartbeat PINGs can come from different threads, and the lock keeps their frames
     * from interleaving on the stream.
     */
    private static final Object sessionLock = new Object();

    static {
        // If getInstance or init throws, the error is only logged and the final field is still
        // assigned, with null.
        SSLSocketFactory factory = null;
        try {
            // Accepts any server certificate.
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; the custom trust manager
            // takes the place of the default certificate checks.
            ctx.init(null, trustAllCerts, new SecureRandom());
            factory = ctx.getSocketFactory();
        } catch (Exception e) {
            Log.e("ChromecastClient", "Error initializing SSL factory: " + e.getMessage());
        }
        socketFactory = factory;
    }

    /**
     * Keeps only the four string fields that parseMessage decodes. A field missing from a frame
     * stays null, so callers check payload and namespace for null before use.
     */
    private static class CastMessage {
        String sourceId;
        String destinationId;
        String namespace;
        String payload;
    }

    /** A Cast device found on the local network. */
    public static class CastDevice {
        public final String name;
        public final String host;
        public final String model;

        public CastDevice(String name, String host, String model) {
            this.name = name;
            this.host = host;
            this.model = model;
        }
    }

    /** Result of a Cast attempt, with an error message on failure. */
    public static class CastResult {
        public final boolean success;
        /**
         * Null on success; otherwise a user-facing text in Spanish.
         */
        public final String message;

        public CastResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * Tells a Chromecast at {@code host:port} to play {@code streamUrl}.
     * Blocking -- call from a background thread.
     *
     * @return success once the receiver reports playing or buffering.
     */
    public static CastResult castStream(String host, int port, String streamUrl, String title) {
        Log.i("ChromecastClient", "Casting to " + host + ":" + port + " -> " + title + " (" + streamUrl + ")");
        // Ends any earlier session first, so at most one cast session is live at a time. The old
        // session's threads stop at their next check of sessionActive.
        disconnect();
        SSLSocket socket = null;

        try {
            socket = (SSLSocket) socketFactory.createSocket();

            // The connect attempt gives up after 4 s. With the 10 s read timeout, a stalled wait
            // for the next frame length makes readMessage return null, and that ends whichever
            // wait loop is running.
            socket.connect(new InetSocketAddress(host, port), 4000);
            socket.setSoTimeout(10000);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Opens the virtual connection to receiver-0, then asks for its status. The request
            // ids 1 to 4 only label requests, because replies are matched by their message type
            // text.
            sendMessage(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.tp.connection", "{\"type\":\"CONNECT\"}");
            sendMessage(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.receiver", "{\"type\":\"GET_STATUS\",\"requestId\":1}");

            // Read the first receiver status to find the app that is currently running, if any.
            String currentAppId = null;
            String currentSessionId = null;
            // The deadline is checked only between reads, so one blocking read can run past the
            // 2.5 s by up to the socket timeout.
            long statusDeadline = System.currentTimeMillis() + 2500;
            while (System.currentTimeMillis() < statusDeadline) {
                CastMessage msg = readMessage(in);
                if (msg == null) {
                    break;
                }
                // Heartbeat PINGs can arrive at any point and are answered before anything else is
                // looked at.
                if (handlePing(msg, out)) {
                    continue;
                }
                // A cheap substring test on the raw payload skips other message types before any
                // JSON parsing.
                if (msg.payload == null || !msg.payload.contains("RECEIVER_STATUS")) {
                    continue;
                }
                JSONObject status = new JSONObject(msg.payload).optJSONObject("status");
                if (status != null) {
                    JSONArray apps = status.optJSONArray("applications");
                    if (apps != null && apps.length() > 0) {
                        // Only the first listed application is looked at.
                        JSONObject currentApp = apps.getJSONObject(0);
                        currentAppId = currentApp.optString("appId", "");
                        currentSessionId = currentApp.optString("sessionId", "");
                    }
                }
                // Stops after the first receiver status even when it lists no applications,
                // leaving both ids null.
                break;
            }

            // Stop any other running app (except CC1AD845 and E8C28D3C) before launching CC1AD845.
            if (currentAppId != null && !currentAppId.isEmpty()
                    && !"CC1AD845".equalsIgnoreCase(currentAppId)
                    && (!"E8C28D3C".equalsIgnoreCase(currentAppId)
                    && currentSessionId != null && !currentSessionId.isEmpty())) {
                // STOP is sent only for a non-empty appId other than CC1AD845 or E8C28D3C, with a
                // non-empty sessionId. For example, appId "ABC" with sessionId "s1" is stopped.
                // CC1AD845, E8C28D3C or an empty sessionId sends nothing.
                Log.i("ChromecastClient",
                        "Stopping incompatible Cast app: " + currentAppId);
                JSONObject stop = new JSONObject();
                stop.put("type", "STOP");
                stop.put("sessionId", currentSessionId);
                stop.put("requestId", 2);
                sendMessage(out, "sender-0", "receiver-0",
                        "urn:x-cast:com.google.cast.receiver",
                        stop.toString());
                // Give the receiver a moment to stop the app before launching.
                Thread.sleep(800);
            }

            // The launch request is sent whether or not a stop happened.
            sendMessage(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.receiver",
                    "{\"type\":\"LAUNCH\",\"appId\":\"CC1AD845\",\"requestId\":3}");

            // Wait until the launched receiver reports its transport id.
            String transportId = null;
            // Waits up to 10 s for the launched app to show up in a receiver status.
            long launchDeadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < launchDeadline) {
                CastMessage msg = readMessage(in);
                if (msg == null) {
                    break;
                }
                if (handlePing(msg, out)) {
                    continue;
                }
                if (msg.payload == null || !msg.payload.contains("RECEIVER_STATUS")) {
                    continue;
                }
                JSONObject status = new JSONObject(msg.payload).optJSONObject("status");
                if (status == null) continue;
                JSONArray apps = status.optJSONArray("applications");
                if (apps != null) {
                    // Scans every listed application, not just the first. For example, apps [X,
                    // CC1AD845 with an empty transportId] keeps waiting, and the next status that
                    // carries a transportId ends the wait.
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        if ("CC1AD845".equalsIgnoreCase(app.optString("appId"))) {
                            String transport = app.optString("transportId", "");
                            if (!transport.isEmpty()) {
                                transportId = transport;
                                // This break leaves only the inner for loop; the check after the
                                // loop leaves the while.
                                break;
                            }
                        }
                    }
                }
                if (transportId != null) break;
            }

            // Reached on timeout, on a null read, or when no status ever carried the app's
            // transport id.
            if (transportId == null || transportId.isEmpty()) {
                closeQuietly(socket);
                return new CastResult(false, "El Chromecast no abrió el receptor de video");
            }

            // Media messages go to the app's own transport id, which needs a second virtual
            // connection of its own.
            sendMessage(out, "sender-0", transportId, "urn:x-cast:com.google.cast.tp.connection", "{\"type\":\"CONNECT\"}");

            // Describes the URL as a live HLS playlist with MPEG-TS segments.
            JSONObject media = new JSONObject();
            media.put("contentId", streamUrl);
            media.put("streamType", "LIVE");
            media.put("contentType", "application/vnd.apple.mpegurl");
            media.put("hlsSegmentFormat", "ts");

            JSONObject metadata = new JSONObject();
            // A null title falls back to the app name.
            metadata.put("title", title != null ? title : "Fútbol Libre");
            metadata.put("metadataType", 0);
            media.put("metadata", metadata);

            JSONObject load = new JSONObject();
            load.put("type", "LOAD");
            load.put("autoplay", true);
            load.put("currentTime", 0);
            load.put("requestId", 4);
            load.put("media", media);

            // LOAD goes on the media namespace to the app, not to receiver-0.
            sendMessage(out, "sender-0", transportId, "urn:x-cast:com.google.cast.media", load.toString());

            // Wait for the receiver to report playback or an error.
            long loadDeadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < loadDeadline) {
                CastMessage msg = readMessage(in);
                if (msg == null) {
                    break;
                }
                if (handlePing(msg, out)) {
                    continue;
                }
                if (msg.payload == null) continue;
                // Either error type counts as a rejection. A payload such as
                // {"type":"LOAD_FAILED","reason":"R","detailedErrorCode":7} becomes "Chromecast
                // rechazó el stream: R (código 7)".
                if (msg.payload.contains("LOAD_FAILED") || msg.payload.contains("INVALID_REQUEST")) {
                    String reason = "Formato o URL rechazada";
                    try {
                        JSONObject error = new JSONObject(msg.payload);
                        if (error.has("reason")) {
                            reason = error.optString("reason", reason);
                        }
                        if (error.has("detailedErrorCode")) {
                            reason += " (código " + error.optInt("detailedErrorCode") + ")";
                        }
                    } catch (Exception ignored) {}
                    closeQuietly(socket);
                    return new CastResult(false, "Chromecast rechazó el stream: " + reason);
                }
                if (msg.payload.contains("MEDIA_STATUS")) {
                    JSONObject response = new JSONObject(msg.payload);
                    JSONArray statuses = response.optJSONArray("status");
                    // Only the first media status entry decides the outcome.
                    if (statuses != null && statuses.length() > 0) {
                        JSONObject mediaStatus = statuses.getJSONObject(0);
                        String playerState = mediaStatus.optString("playerState", "")
                                .toUpperCase(Locale.US);
                        String idleReason = mediaStatus.optString("idleReason", "")
                                .toUpperCase(Locale.US);
                        // This id is stored in the session so that later pause and play commands
                        // can address the loaded media.
                        long loadedMediaSessionId = mediaStatus.optLong("mediaSessionId", -1);
                        if ("PLAYING".equals(playerState)
                                || "BUFFERING".equals(playerState)) {
                            // The socket is not closed here; ownership passes to the session and
                            // its two threads.
                            startSession(socket, out, in, host, transportId, loadedMediaSessionId);
                            Log.i("ChromecastClient", "✅ Chromecast confirmed playback (" + playerState + ")");
                            return new CastResult(true, null);
                        }
                        // IDLE counts as failure only with idleReason ERROR. IDLE for any other
                        // reason keeps the loop waiting.
                        if ("IDLE".equals(playerState) && "ERROR".equals(idleReason)) {
                            closeQuietly(socket);
                            return new CastResult(false, "Chromecast no pudo reproducir el video");
                        }
                    }
                }
            }

            // Reached when 10 s pass, or a read returns null, without a decisive media status.
            closeQuietly(socket);
            return new CastResult(false, "Tiempo de espera agotado esperando respuesta del Chromecast");
        } catch (Exception e) {
            // Any other exception, including invalid status JSON or a null socket factory, ends as
            // a failure with the socket closed.
            Log.e("ChromecastClient", "Failed casting to " + host + ": " + e.getMessage());
            closeQuietly(socket);
            return new CastResult(false, "No se pudo conectar al Chromecast (" + host + "): " + e.getMessage());
        }
    }

    public static void disconnect() {
        // Cleared before taking the lock so the session threads see it at once. Closing the socket
        // then unblocks the reader's pending read.
        sessionActive = false;
        synchronized (sessionLock) {
            if (activeSocket != null) {
                try {
                    activeSocket.close();
                } catch (Exception ignored) {
                }
                activeSocket = null;
            }
            sessionOutput = null;
            sessionHost = null;
            sessionTransportId = null;
            // With every field reset, sendControl falls back to a new connection. Calling this
            // with no session only resets the fields.
            mediaSessionId = -1;
        }
    }

    /**
     * Sends a control command to the receiver, over the active session when it belongs to
     * {@code host}, otherwise over a new connection (volume and stop only; other commands
     * return false).
     *
     * @param command volume, stop, pause, resume, or play.
     * @param normalizedVolume volume from 0.0 to 1.0.
     */
    public static boolean sendControl(String host, int port, String command, double normalizedVolume) {
        // A null command is handled as stop.
        String safeCommand = command == null ? "stop" : command.toLowerCase(Locale.US);
        synchronized (sessionLock) {
            // The session is reused only for the exact host it was opened for; the port argument
            // is ignored on this path.
            if (sessionActive && activeSocket != null && !activeSocket.isClosed()
                    && sessionOutput != null && host != null && host.equals(sessionHost)) {
                try {
                    if ("volume".equals(safeCommand)) {
                        JSONObject volume = new JSONObject();
                        // The level is clamped to 0.0 to 1.0, so 1.7 sends 1.0 and -0.2 sends 0.0.
                        volume.put("level", Math.max(0.0, Math.min(1.0, normalizedVolume)));
                        JSONObject message = new JSONObject();
                        message.put("type", "SET_VOLUME");
                        message.put("volume", volume);
                        message.put("requestId", 10);
                        // Volume is set on receiver-0 through the platform namespace, not on the
                        // media session.
                        sendMessage(sessionOutput, "sender-0", "receiver-0",
                                "urn:x-cast:com.google.cast.receiver", message.toString());
                        return true;
                    }
                    if ("stop".equals(safeCommand)) {
                        sendMessage(sessionOutput, "sender-0", "receiver-0",
                                "urn:x-cast:com.google.cast.receiver",
                                "{\"type\":\"STOP\",\"requestId\":10}");
                        // disconnect takes sessionLock again while it is already held here; Java
                        // monitors are reentrant, so this does not block.
                        disconnect();
                        return true;
                    }
                    // Pause, resume and play need the transport id and a positive mediaSessionId.
                    // Resume and play both send PLAY.
                    if (("pause".equals(safeCommand) || "resume".equals(safeCommand)
                            || "play".equals(safeCommand))
                            && sessionTransportId != null && mediaSessionId > 0) {
                        JSONObject message = new JSONObject();
                        message.put("type", "pause".equals(safeCommand) ? "PAUSE" : "PLAY");
                        message.put("mediaSessionId", mediaSessionId);
                        message.put("requestId", 11);
                        sendMessage(sessionOutput, "sender-0", sessionTransportId,
                                "urn:x-cast:com.google.cast.media", message.toString());
                        return true;
                    }
                } catch (Exception e) {
                    // A failed write falls through to the new-connection path below, as does any
                    // command that matched no branch.
                    Log.w("ChromecastClient", "Active session control failed: " + e.getMessage());
                }
            }
        }

        // Stop also ends the local session even when it belongs to another host.
        if ("stop".equals(safeCommand)) disconnect();
        // Otherwise use a new connection (volume and stop only).
        if (!"volume".equals(safeCommand) && !"stop".equals(safeCommand)) return false;
        // The socket is closed right after the frames are written, and no reply is read.
        try (SSLSocket socket = (SSLSocket) socketFactory.createSocket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(3000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            sendMessage(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.tp.connection",
                    "{\"type\":\"CONNECT\"}");
            if ("volume".equals(safeCommand)) {
                JSONObject volume = new JSONObject();
                volume.put("level", Math.max(0.0, Math.min(1.0, normalizedVolume)));
                JSONObject message = new JSONObject();
                message.put("type", "SET_VOLUME");
                message.put("volume", volume);
                message.put("requestId", 1);
                sendMessage(out, "sender-0", "receiver-0",
                        "urn:x-cast:com.google.cast.receiver", message.toString());
            } else if ("stop".equals(safeCommand)) {
                sendMessage(out, "sender-0", "receiver-0",
                        "urn:x-cast:com.google.cast.receiver",
                        "{\"type\":\"STOP\",\"requestId\":1}");
            }
            // True means only that the frames were written, not that the receiver acted on them.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scans the local /24 subnet for devices listening on the Cast port (8009) and queries
     * each for its friendly name. Blocking -- call from a background thread.
     */
    public static List<CastDevice> discoverDevices(String deviceIp, int timeoutMs) {
        // Synchronized because up to 40 worker threads add to the list at once.
        List<CastDevice> found = Collections.synchronizedList(new ArrayList<>());
        // Null input, or an address with no dot, gives an empty list.
        if (deviceIp == null || !deviceIp.contains(".")) {
            return found;
        }

        String subnet = deviceIp.substring(0, deviceIp.lastIndexOf('.') + 1);
        int threads = 40;
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        for (int i = 1; i <= 254; i++) {
            final String candidate = subnet + i;
            if (candidate.equals(deviceIp)) {
                continue;
            }
            executor.execute(() -> {
                try (Socket s = new Socket()) {
                    // Each port check waits at most the smaller of timeoutMs and 500 ms.
                    s.connect(new InetSocketAddress(candidate, 8009), Math.min(timeoutMs, 500));
                    // Port 8009 is open: ask the device for its name.
                    CastDevice probed = probeDevice(candidate, 8009, 1000);
                    found.add(probed);
                    Log.i("ChromecastClient", "Found Cast device: " + probed.name + " (" + probed.model + ") at " + candidate);
                } catch (Exception ignored) {
                }
            });
        }
        executor.shutdown();
        try {
            // Waits at most timeoutMs plus 600 ms, for example 2600 ms for 2000. Tasks still
            // running after that are not cancelled, and devices they add later miss the returned
            // copy.
            executor.awaitTermination(timeoutMs + 600L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        // Returns a plain snapshot copy, detached from the list the workers still hold.
        return new ArrayList<>(found);
    }

    // --- probing helpers ---

    private static boolean handlePing(CastMessage msg, DataOutputStream out) throws IOException {
        // Matches the quoted "PING", so a PONG payload is not mistaken for one. A true result
        // tells the caller the frame is already handled.
        if (!"urn:x-cast:com.google.cast.tp.heartbeat".equals(msg.namespace)
                || msg.payload == null || !msg.payload.contains("\"PING\"")) {
            return false;
        }
        sendMessage(out, "sender-0", "receiver-0",
                "urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PONG\"}");
        return true;
    }

    /**
     * Tries three sources in turn: the device description over HTTP on port 8008, then the running
     * app's display name over Cast on the given port, then a generic name. The HTTP stage uses
     * fixed 800 ms timeouts instead of timeoutMs.
     */
    private static CastDevice probeDevice(String ip, int port, int timeoutMs) {
        HttpURLConnection http = null;
        try {
            URL url = new URL("http://" + ip + ":8008/ssdp/device-desc.xml");
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(800);
            http.setReadTimeout(800);
            if (http.getResponseCode() == 200) {
                try (InputStream is = http.getInputStream()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    // The whole body is buffered before matching, since the tags can sit anywhere
                    // in it.
                    String xml = baos.toString(StandardCharsets.UTF_8.name());
                    String friendly = null;
                    // Takes the first friendlyName and modelName tags; the model defaults to
                    // "Google Cast".
                    Matcher m = Pattern.compile("<friendlyName>([^<]+)</friendlyName>").matcher(xml);
                    if (m.find()) friendly = m.group(1).trim();
                    String model = "Google Cast";
                    Matcher mm = Pattern.compile("<modelName>([^<]+)</modelName>").matcher(xml);
                    if (mm.find()) model = mm.group(1).trim();
                    // A missing or blank friendly name falls through to the Cast probe.
                    if (friendly != null && !friendly.isEmpty()) {
                        return new CastDevice(friendly, ip, model);
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall through to the Cast protocol probe.
        } finally {
            if (http != null) {
                // Runs on every path, including a non-200 response and errors.
                http.disconnect();
            }
        }

        try (SSLSocket socket = (SSLSocket) socketFactory.createSocket()) {
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            sendMessage(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.tp.connection", "{\"type\":\"CONNECT\"}");
            sendMessage(out, "sender-0", "receiver-0", "urn:x-cast:com.google.cast.receiver", "{\"type\":\"GET_STATUS\",\"requestId\":1}");

            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                CastMessage msg = readMessage(in);
                if (msg == null) {
                    break;
                }
                // Unlike handlePing, this check matches PING without quotes.
                if ("urn:x-cast:com.google.cast.tp.heartbeat".equals(msg.namespace)
                        && msg.payload != null && msg.payload.contains("PING")) {
                    sendMessage(out, "sender-0", "receiver-0",
                            "urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PONG\"}");
                    continue;
                }
                if (msg.payload == null || !msg.payload.contains("RECEIVER_STATUS")) {
                    continue;
                }
                JSONObject payload = new JSONObject(msg.payload);
                JSONObject status = payload.optJSONObject("status");
                if (status == null) break;
                JSONArray apps = status.optJSONArray("applications");
                // A status with no applications ends the loop and leads to the generic name.
                if (apps == null || apps.length() == 0) break;
                JSONObject currentApp = apps.getJSONObject(0);
                String displayName = currentApp.optString("displayName", "");
                // An empty display name or "Backdrop" is not used as a device name.
                if (displayName.isEmpty() || "Backdrop".equalsIgnoreCase(displayName)) break;
                return new CastDevice(displayName, ip, "Google Cast");
            }
        } catch (Exception ignored) {
        }
        return new CastDevice("Chromecast (" + ip + ")", ip, "Google Cast");
    }

    // --- CastMessage protobuf encoding/decoding (wire format, manual) ---

    private static CastMessage readMessage(DataInputStream in) throws IOException {
        int length;
        try {
            // Reads a 4-byte big-endian length. End of stream, a closed socket or a read timeout
            // at this point returns null, not an exception.
            length = in.readInt();
        } catch (IOException e) {
            return null;
        }
        // Rejects lengths of zero or less, and any above 131072 bytes (128 KiB).
        if (length <= 0 || length > 131072) {
            return null;
        }
        byte[] data = new byte[length];
        // A failure in the middle of the body throws instead of returning null.
        in.readFully(data);
        return parseMessage(data);
    }

    private static CastMessage parseMessage(byte[] data) {
        CastMessage msg = new CastMessage();
        int i = 0;
        while (i < data.length) {
            // The key is read as a single byte, which holds only for field numbers 1 to 15.
            int key = data[i++] & 0xff;
            int wireType = key & 0x07;
            int field = key >>> 3;
            if (wireType == 0) { // varint (protocol_version, payload_type)
                // Varint fields are skipped by reading until a byte without its high bit.
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            } else if (wireType == 2) { // length-delimited
                // Decodes the length as a base-128 varint, low bits first. For example, bytes 0x96
                // 0x01 give 0x16 | (1 << 7) = 150.
                int len = 0;
                int shift = 0;
                while (i < data.length) {
                    int b = data[i++] & 0xff;
                    len |= (b & 0x7f) << shift;
                    if ((b & 0x80) == 0) {
                        break;
                    }
                    shift += 7;
                }
                // A negative or over-long length stops parsing, and the fields decoded so far are
                // returned.
                if (len < 0 || i + len > data.length) {
                    break;
                }
                // Field 2 is the source id, 3 the destination id, 4 the namespace and 6 the UTF-8
                // payload; other fields are skipped.
                switch (field) {
                    case 2:
                        msg.sourceId = new String(data, i, len, StandardCharsets.UTF_8);
                        break;
                    case 3:
                        msg.destinationId = new String(data, i, len, StandardCharsets.UTF_8);
                        break;
                    case 4:
                        msg.namespace = new String(data, i, len, StandardCharsets.UTF_8);
                        break;
                    case 6:
                        msg.payload = new String(data, i, len, StandardCharsets.UTF_8);
                        break;
                    default:
                        break;
                }
                i += len;
            } else {
                // Any wire type other than 0 or 2 stops parsing.
                break;
            }
        }
        return msg;
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes all six fields in field order into one buffer, so the length prefix is known before
     * anything reaches the socket. Each key byte is field << 3 | wire type, for example 0x12 = 2
     * << 3 | 2. A "sender-0" source id becomes 0x12 0x08 followed by its 8 bytes.
     */
    private static void sendMessage(DataOutputStream out, String sourceId, String destinationId, String namespace, String payload) throws IOException {
        byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
        byte[] srcBytes = sourceId.getBytes(StandardCharsets.UTF_8);
        byte[] dstBytes = destinationId.getBytes(StandardCharsets.UTF_8);
        byte[] nsBytes = namespace.getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(0x08); // protocol_version (field 1, varint)
        msg.write(0x00); // CASTV2_1_0 = 0
        msg.write(0x12); // source_id (field 2, string)
        writeVarint(msg, srcBytes.length);
        msg.write(srcBytes);
        msg.write(0x1a); // destination_id (field 3, string)
        writeVarint(msg, dstBytes.length);
        msg.write(dstBytes);
        msg.write(0x22); // namespace (field 4, string)
        writeVarint(msg, nsBytes.length);
        msg.write(nsBytes);
        msg.write(0x28); // payload_type (field 5, varint)
        msg.write(0x00); // STRING = 0
        msg.write(0x32); // payload_utf8 (field 6, string)
        writeVarint(msg, payloadBytes.length);
        msg.write(payloadBytes);

        byte[] data = msg.toByteArray();
        // The prefix counts only the protobuf bytes, not its own 4 bytes.
        out.writeInt(data.length); // big-endian by default
        out.write(data);
        // Flushing pushes each frame out at once, without waiting for the next write.
        out.flush();
    }

    private static void startSession(SSLSocket socket,
                                     DataOutputStream out,
                                     DataInputStream in,
                                     String host,
                                     String transportId,
                                     long initialMediaSessionId) {
        // Publishes the session under the lock so sendControl never sees it half set.
        synchronized (sessionLock) {
            activeSocket = socket;
            sessionOutput = out;
            sessionHost = host;
            sessionTransportId = transportId;
            mediaSessionId = initialMediaSessionId;
            sessionActive = true;
        }
        try {
            // A read timeout ends the session if the receiver goes silent.
            socket.setSoTimeout(15000);
        } catch (Exception ignored) {}

        // Reads frames until the flag drops or a read returns null, answering PINGs and tracking
        // the media session id.
        Thread reader = new Thread(() -> {
            try {
                while (sessionActive) {
                    CastMessage msg = readMessage(in);
                    if (msg == null) break;
                    if ("urn:x-cast:com.google.cast.tp.heartbeat".equals(msg.namespace)
                            && msg.payload != null && msg.payload.contains("\"PING\"")) {
                        // Replies are written under the lock, so they cannot interleave with
                        // control or heartbeat frames.
                        synchronized (sessionLock) {
                            if (sessionOutput != null && sessionActive) {
                                sendMessage(sessionOutput, "sender-0", "receiver-0",
                                        "urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PONG\"}");
                            }
                        }
                        continue;
                    }

                    // Track the latest mediaSessionId from media status updates.
                    if (msg.payload != null && msg.payload.contains("MEDIA_STATUS")) {
                        try {
                            JSONObject statusObj = new JSONObject(msg.payload);
                            JSONArray statuses = statusObj.optJSONArray("status");
                            if (statuses != null && statuses.length() > 0) {
                                long id = statuses.getJSONObject(0).optLong("mediaSessionId", -1);
                                // Only positive ids replace the stored one.
                                if (id > 0) {
                                    synchronized (sessionLock) {
                                        mediaSessionId = id;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {
            } finally {
                synchronized (sessionLock) {
                    // Clears state only if this socket is still the active one; a session started
                    // in the meantime is left alone. sessionHost and sessionTransportId are kept,
                    // but the cleared flag stops sendControl from reusing them.
                    if (activeSocket == socket) {
                        sessionActive = false;
                        closeQuietly(socket);
                        activeSocket = null;
                        sessionOutput = null;
                    }
                }
            }
        }, "CastSession-Reader");
        // Daemon threads do not keep the process alive.
        reader.setDaemon(true);
        reader.start();

        // Sends a PING every 5 s, sleeping before the first one. It exits once the session ends or
        // another socket replaces this one.
        Thread keepAlive = new Thread(() -> {
            try {
                while (sessionActive) {
                    Thread.sleep(5000);
                    synchronized (sessionLock) {
                        if (!sessionActive || activeSocket != socket || sessionOutput == null) {
                            return;
                        }
                        sendMessage(sessionOutput, "sender-0", "receiver-0",
                                "urn:x-cast:com.google.cast.tp.heartbeat",
                                "{\"type\":\"PING\"}");
                    }
                }
            } catch (Exception ignored) {}
        }, "CastSession-Heartbeat");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        // Writes 7 bits per byte, low bits first, with the high bit set on every byte but the
        // last. For example, 300 becomes 0xAC 0x02.
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
