// Replacement for the network diagnostics cloud: task config, LDNS/IPv6 echo, reports, uploads, range files, UDP/TCP echo.
package com.tencent.gcloud.transceivertool.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Listens on loopback only (IPv4, and IPv6 for /v6ip), at ports chosen by start(). */
public class TransceiverCloudServer {
    public final List<String> configRequests = new CopyOnWriteArrayList<>();
    public final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public final LinkedBlockingQueue<byte[]> echoed = new LinkedBlockingQueue<>();
    private final Set<String> authCodes = ConcurrentHashMap.newKeySet();
    private final AtomicInteger configErrors = new AtomicInteger();
    private final byte[] file = new byte[4096];
    private volatile String tasks = "[]";
    private HttpServer http;
    private HttpServer http6;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private ServerSocket ranges;

    public TransceiverCloudServer start() throws IOException {
        new Random().nextBytes(file);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/cloudconfig", this::config);
        http.createContext("/ldns", this::ldns);
        http.createContext("/v6ip", ex -> reply(ex, 200, clientAddress(ex)));
        http.createContext("/report", ex -> {
            reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, 200, "{}");
        });
        http.createContext("/upload", this::upload);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        http6 = HttpServer.create(new InetSocketAddress(InetAddress.getByName("::1"), 0), 0);
        http6.createContext("/v6ip", ex -> reply(ex, 200, clientAddress(ex)));
        http6.start();
        udp = new DatagramSocket(0, loopback);
        tcp = new ServerSocket(0, 50, loopback);
        ranges = new ServerSocket(0, 50, loopback);
        daemon(this::rangeServe);
        daemon(this::udpEcho);
        daemon(this::tcpEcho);
        return this;
    }

    public void stop() {
        http.stop(0);
        http6.stop(0);
        udp.close();
        try {
            tcp.close();
            ranges.close();
        } catch (IOException ignored) {
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The same server's IPv6 loopback side, which answers /v6ip only. */
    public String v6Url(String path) {
        return "http://[::1]:" + http6.getAddress().getPort() + path;
    }

    /** A 4096-byte file served in byte ranges (GET or POST). */
    public String rangeUrl() {
        return "http://127.0.0.1:" + ranges.getLocalPort() + "/file.bin";
    }

    /** The same file, each body sent in two parts a moment apart, as a network may deliver it. */
    public String splitRangeUrl() {
        return "http://127.0.0.1:" + ranges.getLocalPort() + "/split.bin";
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** The JSON array sent as "task" in the next config replies. */
    public void setTasks(String taskArray) {
        tasks = taskArray;
    }

    /** The next n config requests get a 500. */
    public void failConfig(int n) {
        configErrors.set(n);
    }

    public String issueAuthCode() {
        String code = UUID.randomUUID().toString();
        authCodes.add(code);
        return code;
    }

    public String rangeMd5(int start, int end) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(file, start, end + 1))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void config(HttpExchange ex) throws IOException {
        configRequests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (configErrors.getAndDecrement() > 0) {
            reply(ex, 500, "busy");
            return;
        }
        reply(ex, 200, "{\"code\":0,\"ip\":\"" + clientAddress(ex) + "\",\"task\":" + tasks + "}");
    }

    // Without a DNS zone of its own, the asker of the probe name is the HTTP client.
    private void ldns(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        try {
            String domain = new String(Base64.getDecoder().decode(query.substring(query.indexOf("domain=") + 7)), StandardCharsets.UTF_8);
            reply(ex, domain.isEmpty() ? 400 : 200, domain.isEmpty() ? "" : clientAddress(ex));
        } catch (RuntimeException e) {
            reply(ex, 400, "");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !authCodes.contains(auth)) {
            reply(ex, 403, "auth fail");
            return;
        }
        String query = ex.getRequestURI().getQuery();
        uploads.put(query.substring(query.indexOf("name=") + 5), body);
        reply(ex, 200, "{}");
    }

    // Written by hand: the range headers go out in lowercase, as the probe looks them up.
    private void rangeServe() {
        while (!ranges.isClosed()) {
            try (Socket client = ranges.accept()) {
                InputStream in = new BufferedInputStream(client.getInputStream());
                boolean split = line(in).contains("/split.bin");
                String range = "";
                int length = 0;
                for (String h = line(in); !h.isEmpty(); h = line(in)) {
                    String lower = h.toLowerCase();
                    if (lower.startsWith("range:")) range = h.substring(6).trim();
                    if (lower.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                }
                in.readNBytes(length);
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
                int start = m.matches() ? Integer.parseInt(m.group(1)) : 0;
                int end = m.matches() ? Math.min(Integer.parseInt(m.group(2)), file.length - 1) : file.length - 1;
                byte[] body = Arrays.copyOfRange(file, start, Math.max(start, end + 1));
                String head = m.matches() ? String.format("HTTP/1.1 206 Partial Content\r\ncontent-range: bytes %d-%d/%d\r\nx-nws-log-uuid: %s\r\n",
                        start, end, file.length, UUID.randomUUID()) : "HTTP/1.1 200 OK\r\n";
                OutputStream out = client.getOutputStream();
                out.write((head + "content-length: " + body.length + "\r\nconnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                int half = split ? body.length / 2 : 0;
                out.write(body, 0, half);
                if (split) Thread.sleep(200);
                out.write(body, half, body.length - half);
            } catch (IOException | RuntimeException | InterruptedException ignored) {
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private void udpEcho() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                echoed.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    private void tcpEcho() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                daemon(() -> {
                    byte[] buffer = new byte[2048];
                    try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            echoed.add(Arrays.copyOf(buffer, len));
                            out.write(buffer, 0, len);
                        }
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException ignored) {
            }
        }
    }

    private static String clientAddress(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "TransceiverCloudServer");
        t.setDaemon(true);
        t.start();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
