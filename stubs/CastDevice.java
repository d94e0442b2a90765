/*
 * Stand-in for a Cast device, which can't be had here. Not a receiver: a plain stand-in written
 * from the messages that ChromecastClient sends and reads, so that the client's code runs.
 *
 * - TLS on one loopback address and port (a self-signed certificate made at start), frames of a
 *   4-byte big-endian length and a protobuf CastMessage, encoded and decoded here.
 * - Heartbeat PING answered with PONG; receiver GET_STATUS, LAUNCH, STOP and SET_VOLUME; media
 *   LOAD (the contentId fetched over HTTP: PLAYING when it is a playlist whose first segment
 *   loads), PAUSE and PLAY on the launched app's transport.
 * - Optionally /ssdp/device-desc.xml over HTTP on port 8008 of the same address.
 * What it was told is readable by the caller.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocket;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public class CastDevice implements AutoCloseable {
    private static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";
    private static final String MEDIA = "urn:x-cast:com.google.cast.media";
    private static final String HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";

    private final SSLServerSocket server;
    private HttpServer description;
    private volatile String appId;
    private volatile String appName;
    private volatile String sessionId;
    private volatile String transportId;
    private volatile double volume = 1.0;
    private volatile String contentId;
    private volatile String title;
    private volatile String playerState = "IDLE";
    private volatile long mediaSessionId = 0;
    private final List<String> stoppedApps = new CopyOnWriteArrayList<>();

    /** A device on address:port (port 0 picks a free one). */
    public CastDevice(String address, int port) throws Exception {
        HeldCertificate held = new HeldCertificate.Builder().rsa2048().commonName("cast device stand-in").build();
        server = (SSLServerSocket) new HandshakeCertificates.Builder().heldCertificate(held).build()
                .sslContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
        Thread accept = new Thread(this::acceptLoop, "CastDevice-" + address);
        accept.setDaemon(true);
        accept.start();
    }

    /** Serves http://address:8008/ssdp/device-desc.xml with these names. */
    public CastDevice describedAs(String friendlyName, String modelName) throws IOException {
        description = HttpServer.create(new InetSocketAddress(server.getInetAddress(), 8008), 0);
        byte[] xml = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><modelName>" + modelName + "</modelName>"
                + "</device></root>").getBytes(StandardCharsets.UTF_8);
        description.createContext("/ssdp/device-desc.xml", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/xml");
            ex.sendResponseHeaders(200, xml.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(xml);
            }
        });
        description.start();
        return this;
    }

    /** Starts with another application running, as a device already in use. */
    public CastDevice running(String runningAppId, String displayName) {
        launch(runningAppId, displayName);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public String appId() {
        return appId;
    }

    public String contentId() {
        return contentId;
    }

    public String title() {
        return title;
    }

    public String playerState() {
        return playerState;
    }

    public double volume() {
        return volume;
    }

    public List<String> stoppedApps() {
        return stoppedApps;
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (description != null) description.stop(0);
    }

    // ── Connections ──

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "CastDevice-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // This stub only answers and never sends heartbeat PINGs of its own, while a real Cast
            // device also pings its senders.
            while (true) {
                int length = in.readInt();
                byte[] frame = new byte[length];
                in.readFully(frame);
                String[] msg = decode(frame);
                JSONObject request = new JSONObject(msg[3]);
                JSONObject reply = handle(msg[2], msg[1], request);
                if (reply != null) {
                    if (request.has("requestId")) reply.put("requestId", request.getInt("requestId"));
                    byte[] data = encode(msg[1], msg[0], msg[2], reply.toString());
                    synchronized (out) {
                        out.writeInt(data.length);
                        out.write(data);
                        out.flush();
                    }
                }
            }
        } catch (Exception ignored) {
            // The sender closed the connection.
        }
    }

    private synchronized JSONObject handle(String namespace, String destination, JSONObject request) throws Exception {
        String type = request.optString("type");
        // Only the heartbeat, receiver and media namespaces get replies. Anything else,
        // device-auth challenges included, is dropped without a reply here, while a real Cast
        // device answers device-auth challenges.
        if (HEARTBEAT.equals(namespace)) {
            return "PING".equals(type) ? new JSONObject().put("type", "PONG") : null;
        }
        if (RECEIVER.equals(namespace)) {
            switch (type) {
                case "LAUNCH":
                    // Every app launched is named Default Media Receiver whatever its appId,
                    // whereas a real device reports the launched app's own name.
                    launch(request.getString("appId"), "Default Media Receiver");
                    break;
                case "STOP":
                    if (appId != null && request.optString("sessionId", sessionId).equals(sessionId)) {
                        stoppedApps.add(appId);
                        appId = null;
                        playerState = "IDLE";
                    }
                    break;
                case "SET_VOLUME":
                    // Only the level is read. A muted field is ignored and status always says
                    // muted false, while a real device applies mute from SET_VOLUME.
                    volume = request.getJSONObject("volume").getDouble("level");
                    break;
                case "GET_STATUS":
                    break;
                default:
                    return null;
            }
            return receiverStatus();
        }
        if (MEDIA.equals(namespace) && appId != null && destination.equals(transportId)) {
            switch (type) {
                case "LOAD":
                    return load(request.getJSONObject("media"));
                case "PAUSE":
                    playerState = "PAUSED";
                    return mediaStatus();
                case "PLAY":
                    playerState = "PLAYING";
                    return mediaStatus();
                default:
                    return null;
            }
        }
        return null;
    }

    private void launch(String id, String displayName) {
        appId = id;
        appName = displayName;
        sessionId = UUID.randomUUID().toString();
        transportId = "web-" + sessionId.substring(0, 8);
    }

    /** Fetches the playlist and its first segment, as a receiver's player would. */
    private JSONObject load(JSONObject media) throws Exception {
        contentId = media.getString("contentId");
        title = media.optJSONObject("metadata") != null ? media.getJSONObject("metadata").optString("title") : null;
        try {
            String playlist = new String(fetch(new URL(contentId)), StandardCharsets.UTF_8);
            if (!playlist.startsWith("#EXTM3U")) {
                playerState = "IDLE";
                return new JSONObject().put("type", "LOAD_FAILED").put("reason", "INVALID_MEDIA");
            }
            for (String line : playlist.split("\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    fetch(new URL(new URL(contentId), line.trim()));
                    break;
                }
            }
            playerState = "PLAYING";
            mediaSessionId++;
            return mediaStatus();
        } catch (IOException e) {
            playerState = "IDLE";
            JSONObject status = mediaStatus();
            status.getJSONArray("status").getJSONObject(0).put("idleReason", "ERROR");
            return status;
        }
    }

    private static byte[] fetch(URL url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(3000);
        http.setReadTimeout(3000);
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        } finally {
            http.disconnect();
        }
    }

    private JSONObject receiverStatus() throws Exception {
        JSONArray apps = new JSONArray();
        if (appId != null) {
            apps.put(new JSONObject().put("appId", appId).put("displayName", appName)
                    .put("sessionId", sessionId).put("transportId", transportId));
        }
        JSONObject status = new JSONObject().put("applications", apps)
                .put("volume", new JSONObject().put("level", volume).put("muted", false));
        return new JSONObject().put("type", "RECEIVER_STATUS").put("status", status);
    }

    private JSONObject mediaStatus() throws Exception {
        JSONObject media = new JSONObject().put("mediaSessionId", mediaSessionId).put("playerState", playerState)
                .put("media", new JSONObject().put("contentId", contentId));
        return new JSONObject().put("type", "MEDIA_STATUS").put("status", new JSONArray().put(media));
    }

    // ── CastMessage: 1 protocol_version, 2 source_id, 3 destination_id, 4 namespace, 5 payload_type, 6 payload_utf8 ──

    /** Returns source, destination, namespace and payload. */
    static String[] decode(byte[] frame) {
        String[] fields = new String[4];
        int i = 0;
        while (i < frame.length) {
            int tag = frame[i++];
            long value = 0;
            for (int shift = 0; ; shift += 7) {
                int b = frame[i++];
                value |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0) break;
            }
            // Only length-delimited fields are kept. Unlike a real CastMessage reader, this one
            // drops payload_binary (field 7), so binary messages reach the handler without a
            // payload.
            if ((tag & 7) == 2) {
                int field = tag >> 3;
                if (field >= 2 && field <= 4) fields[field - 2] = new String(frame, i, (int) value, StandardCharsets.UTF_8);
                if (field == 6) fields[3] = new String(frame, i, (int) value, StandardCharsets.UTF_8);
                i += (int) value;
            }
        }
        return fields;
    }

    static byte[] encode(String source, String destination, String namespace, String payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1 << 3);
        out.write(0);
        String[] strings = {source, destination, namespace};
        for (int f = 0; f < 3; f++) {
            text(out, f + 2, strings[f]);
        }
        out.write(5 << 3);
        out.write(0);
        text(out, 6, payload);
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, int field, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(field << 3 | 2);
        int n = bytes.length;
        while (n >= 0x80) {
            out.write(n & 0x7f | 0x80);
            n >>>= 7;
        }
        out.write(n);
        out.write(bytes, 0, bytes.length);
    }
}
