// Replacement for the NB update server: answers the package-info request and serves the published package zip, on loopback.
package com.tencent.up.nb.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer {
    public static final String INFO_PATH = "/native/pack/url";
    private final HttpServer mServer;
    private volatile File mPackage;
    private volatile String mPackageMd5;
    private volatile String mVersion;
    private volatile String mH5Url;

    public UpdateServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(INFO_PATH, this::answerInfo);
        mServer.createContext("/pack/", this::servePackage);
        mServer.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The URL a caller passes to showMainView. */
    public String getInfoUrl() {
        return getBaseUrl() + INFO_PATH;
    }

    /** Where the published package is served; a new version gets a new URL. */
    public String getPackageUrl() {
        return getBaseUrl() + "/pack/" + mVersion + "/" + mPackage.getName();
    }

    /** Publishes a package zip; its MD5 is recorded now, as the server's package record. */
    public void publish(File zip, String version) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(Files.readAllBytes(zip.toPath()))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        mPackage = zip;
        mPackageMd5 = sb.toString();
        mVersion = version;
        mH5Url = null;
    }

    /** From now on the info request answers with this H5 page instead of a package. */
    public void setH5Url(String h5Url) {
        mH5Url = h5Url;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answerInfo(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = new JSONObject();
            if (mH5Url != null) {
                data.put("sdkType", "0").put("url", mH5Url);
            } else if (mPackage != null) {
                data.put("sdkType", "1").put("url", getPackageUrl())
                        .put("pack_md5", mPackageMd5).put("version_no", mVersion);
            } else {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private void servePackage(HttpExchange exchange) throws IOException {
        File zip = mPackage;
        if (zip == null || !getPackageUrl().endsWith(exchange.getRequestURI().getPath())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(zip.toPath()));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: UpdateServer PORT PACKAGE_ZIP VERSION (port 0 picks a free one). */
    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]));
        server.publish(new File(args[1]), args[2]);
        System.out.println(server.getInfoUrl());
    }
}
