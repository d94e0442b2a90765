package app.localstream;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StreamEngineCore {
    private static final String TAG = "StreamEngineCore";
    
    // Channel alias mapping — normalizes any alias to the canonical CDN streamid.
    private static final Map streamAliases = new HashMap<>();

    private static final Map channelAliases = new HashMap<>();

    static {
        // Streamtp aliases -> canonical CDN stream ID
        streamAliases.put("espn-premium", "espnpremium");
        streamAliases.put("espnpremium", "espnpremium");
        streamAliases.put("tnt-sports-premium", "tntsports");
        streamAliases.put("tnt-sports", "tntsports");
        streamAliases.put("tntsports", "tntsports");
        streamAliases.put("tntar", "tntsports");
        streamAliases.put("tyc-sports", "tycsports");
        streamAliases.put("tycsports", "tycsports");
        streamAliases.put("tyc", "tycsports");
        streamAliases.put("espn-1", "espn");
        streamAliases.put("espn1", "espn");
        streamAliases.put("espn", "espn");
        streamAliases.put("espn-2", "espn2");
        streamAliases.put("espn2", "espn2");
        streamAliases.put("espn-3", "espn3");
        streamAliases.put("espn3", "espn3");
        streamAliases.put("fox-sports-1", "foxsports");
        streamAliases.put("foxsports1", "foxsports");
        streamAliases.put("foxsports", "foxsports");
        streamAliases.put("fox1ar", "foxsports");
        streamAliases.put("fox-sports-2", "foxsports2");
        streamAliases.put("foxsports2", "foxsports2");
        streamAliases.put("fox2ar", "foxsports2");
        streamAliases.put("fox-sports-3", "foxsports3");
        streamAliases.put("foxsports3", "foxsports3");
        streamAliases.put("fox3ar", "foxsports3");
        streamAliases.put("directv-sports", "dsports");
        streamAliases.put("dsports", "dsports");
        streamAliases.put("directv-sports-2", "dsports2");
        streamAliases.put("dsports2", "dsports2");
        streamAliases.put("directv-sports-plus", "dsportsplus");
        streamAliases.put("dsportsplus", "dsportsplus");
        streamAliases.put("telefe", "telefe");

        // StreamX aliases
        channelAliases.putAll(streamAliases); // Inherit Streamtp aliases
        channelAliases.put("tnt-sports-premium", "tntar");
        channelAliases.put("tnt-sports", "tntar");
        channelAliases.put("tntsports", "tntar");
        channelAliases.put("tntar", "tntar");
        channelAliases.put("tyc-sports", "tyc");
        channelAliases.put("tycsports", "tyc");
        channelAliases.put("tyc", "tyc");
        channelAliases.put("fox-sports-1", "fox1ar");
        channelAliases.put("foxsports1", "fox1ar");
        channelAliases.put("foxsports", "fox1ar");
        channelAliases.put("fox1ar", "fox1ar");
        channelAliases.put("fox-sports-2", "fox2ar");
        channelAliases.put("foxsports2", "fox2ar");
        channelAliases.put("fox2ar", "fox2ar");
        channelAliases.put("fox-sports-3", "fox3ar");
        channelAliases.put("foxsports3", "fox3ar");
        channelAliases.put("fox3ar", "fox3ar");
    }

    // ── DNS fallback resolver: tries UDP DNS servers when system DNS fails ──
    private static class FallbackDnsResolver implements Dns {
        // Manual DNS resolver cache for host mappings when system DNS fails
        private static class DnsCacheEntry {
            final InetAddress address;
            final long expiresAt;
            DnsCacheEntry(InetAddress address, long expiresAt) {
                this.address = address;
                this.expiresAt = expiresAt;
            }
        }

        private static final String[] fallbackServers = {"8.8.8.8", "1.1.1.1"};
        private final Map cache = new ConcurrentHashMap<>();

        private static byte[] buildDnsQuery(String[] parts) {
            int totalLen = 1; // null terminator
            for (String part : parts) {
                totalLen += part.length() + 1; // length byte + part
            }

            byte[] domainEncoded = new byte[totalLen];
            int pos = 0;
            for (String part : parts) {
                byte[] partBytes = part.getBytes(StandardCharsets.US_ASCII);
                domainEncoded[pos++] = (byte) partBytes.length;
                System.arraycopy(partBytes, 0, domainEncoded, pos, partBytes.length);
                pos += partBytes.length;
            }
            domainEncoded[pos++] = 0;
            return domainEncoded;
        }

        private static String queryDnsServer(String host, String dnsServer) throws IOException {
            String[] parts = host.split("\\.");
            byte[] domainEncoded = buildDnsQuery(parts);

            int queryLen = 12 + domainEncoded.length + 4;
            byte[] query = new byte[queryLen];
            
            query[0] = 0x12; query[1] = 0x34; // transaction ID
            query[2] = 0x01; query[3] = 0x00; // flags: RD=1
            query[4] = 0x00; query[5] = 0x01; // questions: 1
            System.arraycopy(domainEncoded, 0, query, 12, domainEncoded.length);
            int pos = 12 + domainEncoded.length;
            query[pos++] = 0; // type A
            query[pos++] = 1;
            query[pos++] = 0; // class IN
            query[pos++] = 1;

            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(1500);
                InetAddress serverAddr = InetAddress.getByName(dnsServer);
                DatagramPacket sendPacket = new DatagramPacket(query, queryLen, serverAddr, 53);
                socket.send(sendPacket);

                byte[] respBuf = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(respBuf, respBuf.length);
                socket.receive(receivePacket);

                int recvLen = receivePacket.getLength();
                if (recvLen < 12) return null;

                int ancount = ((respBuf[6] & 0xFF) << 8) | (respBuf[7] & 0xFF);
                int offset = 12 + domainEncoded.length + 4;

                for (int i = 0; i < ancount && offset + 10 <= recvLen; i++) {
                    if ((respBuf[offset] & 0xC0) == 0xC0) {
                        offset += 2;
                    } else {
                        while (offset < recvLen && (respBuf[offset] & 0xFF) != 0) {
                            offset += (respBuf[offset] & 0xFF) + 1;
                        }
                        offset++;
                    }
                    if (offset + 10 > recvLen) break;
                    
                    int type = ((respBuf[offset] & 0xFF) << 8) | (respBuf[offset + 1] & 0xFF);
                    int dataLen = ((respBuf[offset + 8] & 0xFF) << 8) | (respBuf[offset + 9] & 0xFF);
                    offset += 10;

                    if (type == 1 && dataLen == 4 && offset + 4 <= recvLen) {
                        return (respBuf[offset] & 0xFF) + "." +
                               (respBuf[offset + 1] & 0xFF) + "." +
                               (respBuf[offset + 2] & 0xFF) + "." +
                               (respBuf[offset + 3] & 0xFF);
                    }
                    offset += dataLen;
                }
            }
            return null;
        }

        @Override
        public List lookup(String hostname) throws UnknownHostException {
            try {
                return Dns.SYSTEM.lookup(hostname);
            } catch (UnknownHostException systemEx) {
                long now = System.currentTimeMillis();
                DnsCacheEntry cached = (DnsCacheEntry) cache.get(hostname);
                if (cached != null && now < cached.expiresAt) {
                    return Collections.singletonList(cached.address);
                }

                for (String dnsServer : fallbackServers) {
                    try {
                        String resolvedIp = queryDnsServer(hostname, dnsServer);
                        if (resolvedIp != null) {
                            InetAddress resolved = InetAddress.getByName(resolvedIp);
                            cache.put(hostname, new DnsCacheEntry(resolved, now + 5 * 60 * 1000L));
                            Log.i(TAG, "FallbackDns resolved " + hostname + " -> " + resolvedIp + " via " + dnsServer);
                            return Collections.singletonList(resolved);
                        }
                    } catch (Exception ignored) {
                    }
                }
                throw systemEx;
            }
        }
    }

    // Segment cache data structure
    public static class CachedChunk {
        public final byte[] data;
        public final long fetchedAt;
        public final double duration;
        public final int attempt;
        
        public CachedChunk(byte[] data, double duration, int attempt) {
            this.data = data;
            this.fetchedAt = System.currentTimeMillis();
            this.duration = duration;
            this.attempt = attempt;
        }
    }

    // Manifest segment model
    public static class PlaylistSegment {
        public final String url;
        public final double duration;
        public final int sequence;
        public final boolean discontinuity;
        public volatile boolean failed;
        
        public PlaylistSegment(String url, double duration, int sequence, boolean discontinuity) {
            this.url = url;
            this.duration = duration;
            this.sequence = sequence;
            this.discontinuity = discontinuity;
            this.failed = false;
        }
    }

    private final OkHttpClient httpClient;
    private final ExecutorService executor;
    
    // Playback state; most fields are guarded by lock
    private final Object lock = new Object();
    private String sourceUrl = "";
    private String title = "Fútbol Libre";
    private String activeStream = "";
    private String baseUrl = "";
    private String playerHint = "";
    private String lastError = "";
    
    private List alternates = new ArrayList<>();
    private final Map chunkCacheByUrl = Collections.synchronizedMap(new LinkedHashMap(50, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 45;
        }
    });
    private final Map chunksBySeq = Collections.synchronizedMap(new LinkedHashMap(50, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 45;
        }
    });
    private final Map seqByUrl = new LinkedHashMap(220, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 200;
        }
    };
    private final List<PlaylistSegment> segments = new ArrayList<>();
    private final Set inFlightUrls = new HashSet<>();
    private final Set inFlightSeqs = new HashSet<>();
    
    private int nextSeq = 1000;
    private int readFloor = 0;
    private boolean discontinuity = false;
    private int generation = 0;
    private long startedAt = 0;
    private long lastFailoverAt = 0;
    private int consecutiveErrors = 0;
    private int failoverCount = 0;
    
    private volatile boolean running = false;
    private Thread workerThread;

    private volatile String streamxDomain = "streamx723.sbs";
    private volatile long streamxDomainAt = 0;
    private volatile String streamtpDomain = "streamtp99a.sbs";
    private volatile long streamtpDomainAt = 0;

    public StreamEngineCore() {
        // Falls back to direct UDP DNS queries when system DNS fails
        FallbackDnsResolver fallbackDns = new FallbackDnsResolver();
        
        ConnectionPool connectionPool = new ConnectionPool(20, 5L, TimeUnit.MINUTES);

        this.httpClient = new OkHttpClient.Builder()
                .dns(fallbackDns)
                .connectionPool(connectionPool)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(9, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        
        this.executor = Executors.newFixedThreadPool(4);
    }

    // ── Stream State Updates ──────────────────────────────────────────────────

    private void setActiveStream(String url) {
        synchronized (lock) {
            activeStream = url;
            String base = "";
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash != -1) {
                base = url.substring(0, lastSlash + 1);
            }
            baseUrl = base;
            Log.i(TAG, "✅ Active stream resolved: " + url);
        }
    }

    // ── Auto-Failover Logic ───────────────────────────────────────────────────

    private void failover(String reason) {
        String capturedSource;
        String capturedTitle;
        List capturedAlternates;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            // 8s cooldown between failovers
            if (now - lastFailoverAt < 8000) return;
            lastFailoverAt = now;
            capturedSource = sourceUrl;
            capturedTitle = title;
            capturedAlternates = new ArrayList<>(alternates);
            consecutiveErrors = 0;
        }

        // Try the alternate sources in order
        if (!capturedAlternates.isEmpty()) {
            for (int i = 0; i < capturedAlternates.size(); i++) {
                JSONObject alt = (JSONObject) capturedAlternates.get(i);
                String altName = alt.optString("name", "Servidor Respaldo");
                String altSource = alt.optString("url", "");
                if (altSource.isEmpty()) continue;
                
                Log.w(TAG, "⚡ AUTO-FAILOVER (" + reason + "): Probando " + altName + " (" + altSource + ")");
                String resolved = resolveUrl(altSource);
                if (resolved != null) {
                    synchronized (lock) {
                        List remaining = new ArrayList<>(capturedAlternates.subList(i + 1, capturedAlternates.size()));
                        if (!capturedSource.isEmpty() && !capturedSource.equals(altSource)) {
                            boolean exists = false;
                            for (Object o : remaining) {
                                if (capturedSource.equals(((JSONObject) o).optString("url"))) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                try {
                                    JSONObject old = new JSONObject();
                                    old.put("name", capturedTitle);
                                    old.put("url", capturedSource);
                                    remaining.add(old);
                                } catch (Exception ignored) {}
                            }
                        }
                        alternates = remaining;
                        title = altName;
                        sourceUrl = altSource;
                        discontinuity = true;
                        consecutiveErrors = 0;
                        failoverCount++;
                    }
                    setActiveStream(resolved);
                    return;
                }
            }
        }

        // Re-resolve original source as last ditch recovery
        Log.w(TAG, "⚠️ Re-resolviendo fuente activa: " + reason);
        String resolved = resolveUrl(capturedSource);
        if (resolved != null) {
            synchronized (lock) {
                discontinuity = true;
                consecutiveErrors = 0;
            }
            setActiveStream(resolved);
        }
    }

    // ── HLS M3U8 Background Worker ────────────────────────────────────────────

    private void runWorker() {
        int errorStreak = 0;
        while (running) {
            try {
                String currentUrl;
                int localGen;
                synchronized (lock) {
                    currentUrl = activeStream;
                    localGen = generation;
                }

                if (currentUrl == null || currentUrl.isEmpty()) {
                    Thread.sleep(600);
                    continue;
                }

                Request request = buildRequest(currentUrl);
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String text = response.body().string();
                        if (text.contains("#EXTM3U")) {
                            errorStreak = 0;
                            parsePlaylist(text, localGen);
                        } else {
                            errorStreak++;
                            if (errorStreak >= 2) {
                                failover("Playlist no válida (no #EXTM3U)");
                                errorStreak = 0;
                            }
                        }
                    } else {
                        int code = response.code();
                        if (code == 403 || code == 404) {
                            errorStreak++;
                            if (errorStreak >= 2) {
                                failover("HTTP " + code + " en lista M3U8");
                                errorStreak = 0;
                            } else {
                                String reResolved = resolveUrl(sourceUrl);
                                if (reResolved != null) {
                                    setActiveStream(reResolved);
                                }
                            }
                        } else {
                            errorStreak++;
                            if (errorStreak >= 3) {
                                failover("HTTP " + code + " persistente");
                                errorStreak = 0;
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Manifest fetch error: " + e.getMessage());
                    errorStreak++;
                    if (errorStreak >= 2) {
                        failover("Fallo de red en lista M3U8");
                        errorStreak = 0;
                    }
                }
                Thread.sleep(1800);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Log.e(TAG, "Worker loop exception: " + e.getMessage());
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    // ── Request Header Adapter ────────────────────────────────────────────────

    private Request buildRequest(String url) {
        Request.Builder b = new Request.Builder().url(url);
        b.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        b.addHeader("Accept", "*/*");
        String low = url.toLowerCase(Locale.US);
        
        if (low.contains("ftlly.com") || low.contains("tvf90.com")) {
            b.addHeader("Referer", "https://tvf90.com/");
            b.addHeader("Origin", "https://tvf90.com");
        } else if (low.contains("fubo18.com") || low.contains("la18hd")) {
            b.addHeader("Referer", "https://la18hd.su/");
            b.addHeader("Origin", "https://la18hd.su");
        } else if (low.contains("envivosenhd") || low.contains("streamx") || low.contains("pelotaalibre")) {
            b.addHeader("Referer", "https://pelotaalibre.lat/");
            b.addHeader("Origin", "https://pelotaalibre.lat");
        } else if (low.contains("domhsd") || low.contains("streamtp")) {
            String domain = streamtpDomain;
            b.addHeader("Referer", "https://" + domain + "/");
            b.addHeader("Origin", "https://" + domain);
        } else {
            b.addHeader("Referer", "https://tvf90.com/");
            b.addHeader("Origin", "https://tvf90.com");
        }
        return b.build();
    }

    // ── Window selector with startup quorum ───────────────────────────────────

    private List selectWindow() {
        List out = new ArrayList<>();
        if (readFloor == 0) {
            // Startup: need two cached chunks, or one once 3.5 s have passed
            List cached = new ArrayList<>();
            long elapsed = System.currentTimeMillis() - startedAt;
            for (PlaylistSegment item : segments) {
                if (chunksBySeq.containsKey(item.sequence)) {
                    cached.add(item);
                } else if (item.failed || (cached.isEmpty() && elapsed > 3500)) {
                    continue;
                } else {
                    break;
                }
            }
            if (cached.size() < 2 && (cached.isEmpty() || elapsed <= 3500)) {
                return out;
            }
            out.addAll(cached.subList(Math.max(0, cached.size() - 7), cached.size()));
            return out;
        }
        
        boolean skippingGap = false;
        for (PlaylistSegment item : segments) {
            if (item.sequence < readFloor) {
                continue;
            }
            boolean isCached = chunksBySeq.containsKey(item.sequence);
            if (isCached) {
                if (skippingGap) {
                    // First cached chunk after a failed gap is marked as a discontinuity
                    out.add(new PlaylistSegment(item.url, item.duration, item.sequence, true));
                    skippingGap = false;
                    continue;
                }
                out.add(item);
            } else if (item.failed) {
                skippingGap = true;
            } else {
                break;
            }
        }
        
        int start = Math.max(0, out.size() - 7);
        return new ArrayList<>(out.subList(start, out.size()));
    }

    // ── Decodes the obfuscated script table that hides the playback URL ───────

    private String decodeScriptUrl(String html) {
        try {
            Pattern tablePattern = Pattern.compile("([A-Za-z0-9_]+)=\\[\\[\\d+,\"[^\"]+\"\\](?:,\\[\\d+,\"[^\"]+\"\\])*\\];");
            Matcher tableMatcher = tablePattern.matcher(html);
            if (!tableMatcher.find()) return null;
            
            String block = tableMatcher.group(0);
            Pattern entryPattern = Pattern.compile("\\[(\\d+),\"([^\"]+)\"\\]");
            Matcher entryMatcher = entryPattern.matcher(block);
            
            List<int[]> pairs = new ArrayList<>();
            List payloads = new ArrayList<>();
            int idx = 0;
            while (entryMatcher.find()) {
                int key = Integer.parseInt(entryMatcher.group(1));
                String value = entryMatcher.group(2);
                pairs.add(new int[]{key, idx});
                payloads.add(value);
                idx++;
            }
            
            Collections.sort(pairs, (a, b) -> Integer.compare(a[0], b[0]));
            
            // The constants returned by the page's helper functions add up to the character offset
            Pattern deltaPattern = Pattern.compile("function\\s+([A-Za-z0-9_]+)\\(\\)\\s*\\{\\s*return\\s*(\\d+);\\s*\\}");
            Matcher deltaMatcher = deltaPattern.matcher(html);
            int delta = 0;
            while (deltaMatcher.find()) {
                delta += Integer.parseInt(deltaMatcher.group(2));
            }
            
            StringBuilder chars = new StringBuilder();
            for (int[] pair : pairs) {
                String raw = (String) payloads.get(pair[1]);
                byte[] decoded = Base64.decode(raw, Base64.DEFAULT);
                String digits = new String(decoded, StandardCharsets.UTF_8).replaceAll("\\D+", "");
                if (!digits.isEmpty()) {
                    chars.append((char) (Integer.parseInt(digits) - delta));
                }
            }
            String resolved = chars.toString().trim();
            if (resolved.startsWith("http")) {
                return resolved;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // ── Concurrent TS Chunks Pre-fetcher ──────────────────────────────────────

    private void fetchChunk(String url, double duration, int sequence, int myGen) {
        boolean ok = false;
        try {
            for (int attempt = 0; attempt < 2; attempt++) {
                synchronized (lock) {
                    if (myGen != generation) return;
                }
                long startTime = System.currentTimeMillis();
                Request request = buildRequest(url);
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        byte[] data = response.body().bytes();
                        if (data.length > 500) {
                            ok = true;
                            long elapsed = System.currentTimeMillis() - startTime;
                            
                            boolean ruptured;
                            synchronized (lock) {
                                if (myGen != generation) return;
                                
                                CachedChunk chunk = new CachedChunk(data, duration, sequence);
                                chunkCacheByUrl.put(url, chunk);
                                chunksBySeq.put(sequence, chunk);
                                
                                if (elapsed > duration * 950 && elapsed > 5500) {
                                    consecutiveErrors++;
                                } else {
                                    consecutiveErrors = 0;
                                }
                                ruptured = consecutiveErrors >= 3;
                                if (ruptured) consecutiveErrors = 0;
                            }
                            
                            Log.d(TAG, "Cached #" + sequence + " (" + (data.length / 1024) + " KB in " + elapsed + "ms)");
                            if (ruptured) {
                                new Thread(() -> onSlowCdn(), "Failover-Slow").start();
                            }
                            break;
                        }
                    } else {
                        int code = response.code();
                        if (code == 403 || code == 404) break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Chunk #" + sequence + " attempt " + attempt + " error: " + e.getMessage());
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
            
            if (!ok) {
                boolean ruptured = false;
                synchronized (lock) {
                    if (myGen == generation) {
                        for (PlaylistSegment item : segments) {
                            if (item.sequence == sequence) {
                                item.failed = true;
                                break;
                            }
                        }
                        discontinuity = true;
                        consecutiveErrors++;
                        ruptured = consecutiveErrors >= 3;
                        if (ruptured) consecutiveErrors = 0;
                    }
                }
                if (ruptured) {
                    new Thread(() -> onChunkErrors(), "Failover-Err").start();
                }
            }
        } finally {
            // Release the in-flight markers
            synchronized (lock) {
                inFlightUrls.remove(url);
                inFlightSeqs.remove(sequence);
            }
        }
    }

    // ── Watchdog Triggers ─────────────────────────────────────────────────────

    private void onSlowCdn() {
        failover("CDN lento en fragmentos");
    }

    private void onChunkErrors() {
        failover("Errores continuos en fragmentos");
    }

    private void fetchSegment(PlaylistSegment item, int myGen) {
        fetchChunk(item.url, item.duration, item.sequence, myGen);
    }

    // ── M3U8 Parser ───────────────────────────────────────────────────────────

    private void parsePlaylist(String text, int myGen) {
        if (text.contains("#EXT-X-STREAM-INF")) {
            String capturedBase;
            synchronized (lock) {
                capturedBase = baseUrl;
            }
            for (String s : text.split("\n")) {
                String line = s.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String variantUrl = line.startsWith("http") ? line : capturedBase + line;
                setActiveStream(variantUrl);
                return;
            }
            return;
        }

        String[] lines = text.split("\n");
        List urls = new ArrayList<>();
        List durations = new ArrayList<>();
        String capturedBase;
        synchronized (lock) {
            capturedBase = baseUrl;
        }
        
        double extinfDur = 6.0;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            
            if (line.startsWith("#EXTINF:")) {
                extinfDur = 6.0;
                try {
                    String valStr = line.substring(8);
                    int comma = valStr.indexOf(',');
                    if (comma != -1) valStr = valStr.substring(0, comma);
                    extinfDur = Double.parseDouble(valStr.trim());
                } catch (Exception ignored) {}
            } else if (!line.startsWith("#")) {
                String segmentUrl = (line.startsWith("http://") || line.startsWith("https://")) ? line : capturedBase + line;
                urls.add(segmentUrl);
                durations.add(extinfDur);
            }
        }

        List<PlaylistSegment> needed = new ArrayList<>();
        synchronized (lock) {
            if (myGen != generation) return;
            for (int i = 0; i < urls.size(); i++) {
                String url = (String) urls.get(i);
                double dur = (Double) durations.get(i);
                
                Integer seq = (Integer) seqByUrl.get(url);
                if (seq == null) {
                    seq = nextSeq++;
                    seqByUrl.put(url, seq);
                    boolean disco = discontinuity;
                    discontinuity = false;
                    PlaylistSegment item = new PlaylistSegment(url, dur, seq, disco);
                    segments.add(item);
                    
                    while (segments.size() > 40) {
                        segments.remove(0);
                    }
                }
                
                boolean failed = false;
                for (PlaylistSegment s : segments) {
                    if (s.sequence == seq && s.failed) {
                        failed = true;
                        break;
                    }
                }
                if (failed) continue;
                
                if (chunksBySeq.containsKey(seq)) continue;
                if (inFlightUrls.contains(url)) continue;
                
                inFlightUrls.add(url);
                inFlightSeqs.add(seq);
                needed.add(new PlaylistSegment(url, dur, seq, false));
            }
        }
        
        for (PlaylistSegment item : needed) {
            executor.execute(() -> fetchSegment(item, myGen));
        }
    }

    // ── Site Domain Refresh ───────────────────────────────────────────────────

    private String refreshStreamtpDomain(String streamId) {
        long now = System.currentTimeMillis();
        if (now - streamtpDomainAt < 600000) {
            return streamtpDomain;
        }
        String pageUrl = "https://streamtp-golden1.click/global1.php?stream=" + streamId;
        Request request = new Request.Builder().url(pageUrl)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .addHeader("Referer", "https://librefutboltv.sx/").build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String text = response.body().string();
                Pattern p = Pattern.compile("nuevoDominio\\s*=\\s*[\"']([^\"']+)[\"']");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    streamtpDomain = m.group(1).replaceAll("^https?://", "").replaceAll("/+$", "").trim();
                    streamtpDomainAt = now;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "refreshStreamtpDomain error: " + e.getMessage());
        }
        return streamtpDomain;
    }

    private String refreshStreamxDomain() {
        long now = System.currentTimeMillis();
        if (now - streamxDomainAt < 600000) {
            return streamxDomain;
        }
        String configUrl = "https://pelotaalibre.lat/config.js";
        Request request = new Request.Builder().url(configUrl)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .addHeader("Referer", "https://pelotaalibre.lat/").build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String text = response.body().string();
                Pattern p = Pattern.compile("activeDomain\\s*:\\s*[\"']([^\"']+)[\"']");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    streamxDomain = m.group(1).replaceAll("^https?://", "").replaceAll("/+$", "").trim();
                    streamxDomainAt = now;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "refreshStreamxDomain error: " + e.getMessage());
        }
        return streamxDomain;
    }

    // ── Domain Provider Scrapers (Streamtp & StreamX) ─────────────────────────

    public String resolveStreamtp(String streamId) {
        String lowerId = streamId.trim().toLowerCase(Locale.US);
        if (streamAliases.containsKey(lowerId)) {
            lowerId = (String) streamAliases.get(lowerId);
        }

        String lastDomain = null;
        for (int retry = 0; retry < 2; retry++) {
            String domain;
            if (retry == 0) {
                domain = streamtpDomain;
            } else {
                domain = refreshStreamtpDomain(lowerId);
            }
            
            if (domain.equals(lastDomain)) {
                break;
            }
            lastDomain = domain;
            String pageUrl = "https://" + domain + "/global1.php?stream=" + lowerId;
            
            Request request = new Request.Builder().url(pageUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Referer", "https://librefutboltv.sx/")
                .addHeader("Origin", "https://librefutboltv.sx")
                .addHeader("Sec-Fetch-Dest", "iframe")
                .addHeader("Sec-Fetch-Mode", "navigate")
                .addHeader("Sec-Fetch-Site", "cross-site")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String text = response.body().string();
                    
                    Pattern domPat = Pattern.compile("nuevoDominio\\s*=\\s*[\"']([^\"']+)[\"']");
                    Matcher domMat = domPat.matcher(text);
                    if (domMat.find()) {
                        String rawNewDom = domMat.group(1).replaceAll("^https?://", "").replaceAll("/+$", "").trim();
                        if (!rawNewDom.isEmpty() && !rawNewDom.equals(domain)) {
                            streamtpDomain = rawNewDom;
                            streamtpDomainAt = System.currentTimeMillis();
                            
                            String newPageUrl = "https://" + rawNewDom + "/global1.php?stream=" + lowerId;
                            Request.Builder nb = new Request.Builder().url(newPageUrl)
                                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                                .addHeader("Referer", "https://librefutboltv.sx/");
                            try (Response nr = httpClient.newCall(nb.build()).execute()) {
                                if (nr.isSuccessful() && nr.body() != null) {
                                    text = nr.body().string();
                                }
                            }
                        }
                    }
                    
                    Pattern playbackPat = Pattern.compile("var\\s+playbackURL\\s*=\\s*[\"']([^\"']+)[\"']");
                    Matcher playbackMat = playbackPat.matcher(text);
                    if (playbackMat.find()) {
                        String playlist = resolvePlaylist(playbackMat.group(1));
                        if (playlist != null) return playlist;
                    }
                    
                    Pattern quotedPat = Pattern.compile("[\"'](https?://[^\"']+\\.m3u8[^\"']*)[\"']");
                    Matcher quotedMat = quotedPat.matcher(text);
                    if (quotedMat.find()) {
                        String playlist = resolvePlaylist(quotedMat.group(1));
                        if (playlist != null) return playlist;
                    }
                    
                    String raw = decodeScriptUrl(text);
                    if (raw == null) continue;
                    String playlist = resolvePlaylist(raw);
                    if (playlist != null) return playlist;
                }
            } catch (Exception e) {
                Log.w(TAG, "resolveStreamTp error (" + lowerId + "): " + e.getMessage());
            }
        }
        return null;
    }

    public String resolveStreamx(String channelId) {
        String lowerId = channelId.trim().toLowerCase(Locale.US);
        if (channelAliases.containsKey(lowerId)) {
            lowerId = (String) channelAliases.get(lowerId);
        }

        String lastDomain = null;
        for (int retry = 0; retry < 2; retry++) {
            String domain;
            if (retry == 0) {
                domain = streamxDomain;
            } else {
                domain = refreshStreamxDomain();
            }
            
            if (domain.equals(lastDomain)) {
                break;
            }
            lastDomain = domain;
            String pageUrl = "https://" + domain + "/global1.php?channel=" + lowerId;
            
            Request request = new Request.Builder().url(pageUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Referer", "https://pelotaalibre.lat/canal.html?canal=" + lowerId)
                .addHeader("Origin", "https://pelotaalibre.lat")
                .addHeader("Sec-Fetch-Dest", "iframe")
                .addHeader("Sec-Fetch-Mode", "navigate")
                .addHeader("Sec-Fetch-Site", "cross-site")
                .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String text = response.body().string();
                    String raw = decodeScriptUrl(text);
                    if (raw == null) continue;
                    String playlist = resolvePlaylist(raw);
                    if (playlist != null) return playlist;
                }
            } catch (Exception e) {
                Log.w(TAG, "resolveStreamX error (" + lowerId + "): " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Resolves a tvf90 stream id to a verified playlist URL.
     */
    public String resolveTvf90(String streamId) {
        String lowerId = streamId.trim().toLowerCase(Locale.US);
        if (streamAliases.containsKey(lowerId)) {
            lowerId = (String) streamAliases.get(lowerId);
        }

        String pageUrl = "https://tvf90.com/5.php?stream=" + lowerId;
        Request request = new Request.Builder().url(pageUrl)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .addHeader("Referer", "https://tvf90.com/")
            .addHeader("Origin", "https://tvf90.com")
            .build();
        
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String text = response.body().string();
                Pattern p = Pattern.compile("https?://[^\"'\\s<>]+\\.m3u8[^\"'\\s<>]*");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    return resolvePlaylist(m.group(0));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveTvf90 error (" + lowerId + "): " + e.getMessage());
        }
        return null;
    }

    /**
     * Resolves a la18hd stream id to a verified playlist URL.
     */
    public String resolveLa18hd(String streamId) {
        String lowerId = streamId.trim().toLowerCase(Locale.US);
        if (streamAliases.containsKey(lowerId)) {
            lowerId = (String) streamAliases.get(lowerId);
        }

        String pageUrl = "https://la18hd.su/vivo/canales.php?stream=" + lowerId;
        Request request = new Request.Builder().url(pageUrl)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .addHeader("Referer", "https://la18hd.su/")
            .addHeader("Origin", "https://la18hd.su")
            .addHeader("Sec-Fetch-Dest", "iframe")
            .addHeader("Sec-Fetch-Mode", "navigate")
            .addHeader("Sec-Fetch-Site", "cross-site")
            .build();
        
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String text = response.body().string();
                Pattern p = Pattern.compile("https?://[^\"'\\s<>]+\\.m3u8[^\"'\\s<>]*");
                Matcher m = p.matcher(text);
                if (m.find()) {
                    return resolvePlaylist(m.group(0));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveLa18hd error (" + lowerId + "): " + e.getMessage());
        }
        return null;
    }

    // ── URL Resolver ──────────────────────────────────────────────────────────

    public String resolveUrl(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String clean = url.trim();

        // Site channel prefixes
        if (clean.startsWith("tvf90:")) {
            return resolveTvf90(clean.substring(6));
        }
        if (clean.startsWith("la18hd:")) {
            return resolveLa18hd(clean.substring(7));
        }
        if (clean.startsWith("streamx:")) {
            return resolveStreamx(clean.substring(8));
        }
        if (clean.startsWith("streamtp:")) {
            return resolveStreamtp(clean.substring(9));
        }

        // Direct m3u8 check
        if (clean.contains(".m3u8") && (clean.startsWith("http://") || clean.startsWith("https://"))) {
            return resolvePlaylist(clean);
        }

        if (clean.startsWith("/")) {
            clean = "https://pelotalibretvhd.cl" + clean;
        }

        // base64 embed decoding
        if (clean.contains("?r=")) {
            try {
                String token = "?r=";
                int idx = clean.indexOf(token);
                String val = clean.substring(idx + token.length());
                int ampIdx = val.indexOf('&');
                if (ampIdx != -1) val = val.substring(0, ampIdx);
                byte[] decodedBytes = Base64.decode(val, Base64.DEFAULT);
                String decodedVal = new String(decodedBytes, StandardCharsets.UTF_8).trim();
                if (decodedVal.startsWith("http")) {
                    clean = decodedVal;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error decoding ?r= embed: " + e.getMessage());
            }
        }

        String low = clean.toLowerCase(Locale.US);
        Pattern channelPattern = Pattern.compile("(?:stream|channel)=([a-zA-Z0-9_-]+)");
        Matcher channelMatcher = channelPattern.matcher(clean);
        if (channelMatcher.find()) {
            String cid = channelMatcher.group(1).toLowerCase(Locale.US);
            if (low.contains("tvf90.com")) {
                String tvf = resolveTvf90(cid);
                if (tvf != null) return tvf;
            } else if (low.contains("la18hd")) {
                String la18 = resolveLa18hd(cid);
                if (la18 != null) return la18;
            } else if (low.contains("streamtp")) {
                String streamtp = resolveStreamtp(cid);
                if (streamtp != null) return streamtp;
            } else if (low.contains("streamx")) {
                String streamx = resolveStreamx(cid);
                if (streamx != null) return streamx;
            }
        }

        Pattern slugPattern = Pattern.compile("/en-vivo/([a-z0-9_-]+)");
        Matcher slugMatcher = slugPattern.matcher(low);
        if (slugMatcher.find()) {
            String cid = slugMatcher.group(1);
            
            String tvf = resolveTvf90(cid);
            if (tvf != null) return tvf;
            
            String la18 = resolveLa18hd(cid);
            if (la18 != null) return la18;
            
            String streamx = resolveStreamx(cid);
            if (streamx != null) return streamx;
            
            String streamtp = resolveStreamtp(cid);
            if (streamtp != null) return streamtp;
        }

        if (clean.startsWith("http")) {
            String varResolved = extractFromHtmlPage(clean, "https://pelotalibretvhd.cl/", 0);
            if (varResolved != null) {
                return resolvePlaylist(varResolved);
            }
        }
        return null;
    }

    private String extractFromHtmlPage(String url, String referer, int depth) {
        if (depth > 2) return null;
        try (Response response = httpClient.newCall(new Request.Builder().url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Referer", referer)
                .build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String text = response.body().string();
                
                // Regex variable playbackURL
                Pattern varPat = Pattern.compile("var\\s+playbackURL\\s*=\\s*[\"']([^\"']+)[\"']");
                Matcher varMatch = varPat.matcher(text);
                if (varMatch.find()) {
                    return varMatch.group(1);
                }
                
                // Absolute M3U8 link
                Pattern absPat = Pattern.compile("https?://[^\"'\\s<>]+\\.m3u8[^\"'\\s<>]*");
                Matcher absMatch = absPat.matcher(text);
                if (absMatch.find()) {
                    return absMatch.group(0);
                }
                
                Pattern ifPat = Pattern.compile("<iframe[^>]+src=[\"']([^\"']+)[\"']");
                Matcher ifMat = ifPat.matcher(text);
                if (ifMat.find()) {
                    String iframeUrl = ifMat.group(1);
                    if (iframeUrl.startsWith("//")) {
                        iframeUrl = "https:" + iframeUrl;
                    } else if (iframeUrl.startsWith("/")) {
                        int dom = url.indexOf('/', 8);
                        String root = (dom > 0) ? url.substring(0, dom) : url;
                        iframeUrl = root + iframeUrl;
                    }
                    if (iframeUrl.startsWith("http")) {
                        String innerResolve = extractFromHtmlPage(iframeUrl, url, depth + 1);
                        if (innerResolve != null) return innerResolve;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "extractFromHtmlPage failed: " + e.getMessage());
        }
        return null;
    }

    // ── Playlist Decoder and Verification ─────────────────────────────────────

    private String resolvePlaylist(String url) {
        if (url == null || !url.startsWith("http")) return null;
        
        try (Response response = httpClient.newCall(buildRequest(url)).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String text = response.body().string();
                if (!text.contains("#EXTM3U")) return null;
                
                if (text.contains("#EXT-X-STREAM-INF")) {
                    int last = url.lastIndexOf('/');
                    String root = url.substring(0, last + 1);
                    String[] lines = text.split("\n");
                    for (String line : lines) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        String variantUrl = line.startsWith("http") ? line : root + line;
                        
                        try (Response nr = httpClient.newCall(buildRequest(variantUrl)).execute()) {
                            if (nr.isSuccessful() && nr.body() != null) {
                                String variantText = nr.body().string();
                                if (variantText.contains("#EXTM3U")) return variantUrl;
                            }
                        }
                        return null;
                    }
                    return null;
                }
                return url;
            }
        } catch (Exception e) {
            Log.w(TAG, "resolvePlaylist failed for " + url + ": " + e.getMessage());
        }
        return null;
    }

    // ── Public Playback APIs ──────────────────────────────────────────────────

    public void setPlayerHint(String hint) {
        synchronized (lock) {
            playerHint = hint;
        }
    }

    public boolean startPlayback(String mainUrl, String mainTitle, List altStreams) {
        List plannedAlternates;
        synchronized (lock) {
            generation++;
            startedAt = System.currentTimeMillis();
            title = (mainTitle != null && !mainTitle.isEmpty()) ? mainTitle : "Fútbol Libre";
            alternates = new ArrayList<>(altStreams != null ? altStreams : Collections.EMPTY_LIST);
            plannedAlternates = new ArrayList<>(alternates);
            sourceUrl = mainUrl != null ? mainUrl : "";
            
            activeStream = "";
            baseUrl = "";
            lastError = "";
            
            chunkCacheByUrl.clear();
            chunksBySeq.clear();
            seqByUrl.clear();
            segments.clear();
            inFlightUrls.clear();
            inFlightSeqs.clear();
            
            readFloor = 0;
            discontinuity = false;
            consecutiveErrors = 0;
        }
        
        startWorker();
        
        String resolved = resolveUrl(mainUrl);
        if (resolved != null) {
            setActiveStream(resolved);
            return true;
        }

        // Primary failed: try the alternates in order
        for (int i = 0; i < plannedAlternates.size(); i++) {
            JSONObject alt = (JSONObject) plannedAlternates.get(i);
            String altUrl = alt.optString("url", "");
            String altTitle = alt.optString("name", mainTitle);
            if (altUrl.isEmpty()) continue;

            String backup = resolveUrl(altUrl);
            if (backup != null) {
                synchronized (lock) {
                    sourceUrl = altUrl;
                    title = altTitle;
                    alternates = new ArrayList<>(plannedAlternates.subList(i + 1, plannedAlternates.size()));
                }
                setActiveStream(backup);
                Log.i(TAG, "Primary failed; started on alternate " + altTitle);
                return true;
            }
        }
        
        synchronized (lock) {
            lastError = "No se pudo obtener ninguna señal de video activa.";
        }
        return false;
    }

    public void startWorker() {
        synchronized (lock) {
            if (running) return;
            running = true;
            workerThread = new Thread(this::runWorker, "StreamEngineCore-Worker");
            workerThread.setDaemon(true);
            workerThread.start();
        }
        Log.i(TAG, "StreamEngineCore background worker started");
    }

    public void stopPlayback() {
        synchronized (lock) {
            running = false;
            generation++;
            if (workerThread != null) {
                workerThread.interrupt();
            }
            chunkCacheByUrl.clear();
            chunksBySeq.clear();
            seqByUrl.clear();
            segments.clear();
            inFlightUrls.clear();
            inFlightSeqs.clear();
        }
    }

    public List getAvailableSequences(int lastSeen) {
        List availableSeqs = new ArrayList<>();
        synchronized (lock) {
            // If the player asks past the newest known sequence (e.g. after a restart), return everything cached
            int maxSeq = Integer.MIN_VALUE;
            for (PlaylistSegment item : segments) {
                if (item.sequence > maxSeq) {
                    maxSeq = item.sequence;
                }
            }
            boolean rolledOver = lastSeen > 0 && maxSeq != Integer.MIN_VALUE && maxSeq < lastSeen;
            
            for (PlaylistSegment item : segments) {
                if (rolledOver || item.sequence > lastSeen) {
                    if (chunksBySeq.containsKey(item.sequence)) {
                        availableSeqs.add(item.sequence);
                    }
                }
            }
        }
        return availableSeqs;
    }

    public CachedChunk getChunk(int sequence) {
        return (CachedChunk) chunksBySeq.get(sequence);
    }

    public CachedChunk awaitChunk(int sequence, long maxWait) {
        CachedChunk item = (CachedChunk) chunksBySeq.get(sequence);
        if (item != null) return item;
        
        boolean inFlight;
        synchronized (lock) {
            inFlight = inFlightSeqs.contains(sequence);
        }
        if (!inFlight) return null;
        
        long endTime = System.currentTimeMillis() + maxWait;
        while (System.currentTimeMillis() < endTime) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                break;
            }
            item = (CachedChunk) chunksBySeq.get(sequence);
            if (item != null) return item;
            
            synchronized (lock) {
                if (!inFlightSeqs.contains(sequence)) {
                    break;
                }
            }
        }
        return (CachedChunk) chunksBySeq.get(sequence);
    }

    public byte[] fetchChunkOnDemand(String url) {
        CachedChunk cached = (CachedChunk) chunkCacheByUrl.get(url);
        if (cached != null) return cached.data;
        
        try (Response response = httpClient.newCall(buildRequest(url)).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                byte[] data = response.body().bytes();
                CachedChunk chunk = new CachedChunk(data, 6.0, 0);
                chunkCacheByUrl.put(url, chunk);
                return data;
            }
        } catch (Exception e) {
            Log.w(TAG, "On-demand chunk fetch failed: " + e.getMessage());
        }
        return null;
    }

    public String getTitle() {
        synchronized (lock) {
            return title;
        }
    }

    public String getLastError() {
        synchronized (lock) {
            return lastError;
        }
    }

    public byte[] buildPlaylist(String prefix) {
        List window;
        synchronized (lock) {
            window = selectWindow();
            if (window.isEmpty()) return null;
            
            int front = ((PlaylistSegment) window.get(0)).sequence;
            if (front > readFloor) {
                readFloor = front;
            }
        }
        
        double maxDur = 6.0;
        for (Object o : window) {
            double dur = ((PlaylistSegment) o).duration;
            if (dur > maxDur) maxDur = dur;
        }
        int targetDur = Math.max(6, (int) Math.ceil(maxDur) + 1);
        
        StringBuilder m3u = new StringBuilder();
        m3u.append("#EXTM3U\n");
        m3u.append("#EXT-X-VERSION:3\n");
        m3u.append("#EXT-X-TARGETDURATION:").append(targetDur).append("\n");
        m3u.append("#EXT-X-MEDIA-SEQUENCE:").append(((PlaylistSegment) window.get(0)).sequence).append("\n");
        
        String cleanPrefix = "";
        if (prefix != null && !prefix.isEmpty()) {
            cleanPrefix = prefix.replaceAll("/+$", "");
        }
        
        Integer last = null;
        for (Object o : window) {
            PlaylistSegment seg = (PlaylistSegment) o;
            if (last != null) {
                if (seg.discontinuity || seg.sequence != last + 1) {
                    m3u.append("#EXT-X-DISCONTINUITY\n");
                }
            }
            m3u.append("#EXTINF:").append(String.format(Locale.US, "%.3f", seg.duration)).append(",\n");
            m3u.append(cleanPrefix).append("/chunk/").append(seg.sequence).append(".ts\n");
            last = seg.sequence;
        }
        
        return m3u.toString().getBytes(StandardCharsets.UTF_8);
    }

    public int getReadyCount() {
        synchronized (lock) {
            return selectWindow().size();
        }
    }

    public String getStatusJson() {
        try {
            JSONObject status = new JSONObject();
            synchronized (lock) {
                status.put("ok", true);
                status.put("title", title);
                status.put("source", sourceUrl);
                status.put("active_stream", activeStream);
                status.put("buffered_chunks", chunksBySeq.size());
                status.put("ready_chunks", getReadyCount());
                status.put("alternates_left", alternates.size());
                status.put("failovers_count", failoverCount);
                status.put("is_running", running);
                status.put("last_error", lastError);
            }
            return status.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }
}
