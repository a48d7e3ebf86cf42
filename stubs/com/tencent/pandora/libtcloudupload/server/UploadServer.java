// Replacement of the cloud upload server: stores each upload on disk and answers its id and URL.
package com.tencent.pandora.libtcloudupload.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * POST /upload?name=..., header Signature: stores the body as dir/<id>_<name> and answers
 * {"id":..,"url":..}; a signature other than the accepted one gets 403. GET /files/<id>_<name>
 * gives a stored file back, GET / answers 200.
 */
public class UploadServer {
    private final HttpServer mServer;
    private final File mDir;
    private final String mSignature;
    private final AtomicInteger mNextId = new AtomicInteger(1);

    public UploadServer(int port, File dir, String signature) throws IOException {
        mDir = dir;
        mSignature = signature;
        dir.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!mSignature.equals(ex.getRequestHeaders().getFirst("Signature"))
                && !path.startsWith("/files/")) {
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            reply(ex, 403, "{\"error\":\"signature refused\"}".getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/upload")) {
            String name = "file";
            String query = ex.getRequestURI().getQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                if (kv.startsWith("name=")) {
                    name = new File(kv.substring(5)).getName();
                }
            }
            String id = mNextId.getAndIncrement() + "_" + name;
            File file = new File(mDir, id);
            try {
                Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A body cut short (a stopped upload) is not stored.
                file.delete();
                throw e;
            }
            reply(ex, 200, ("{\"id\":\"" + id + "\",\"url\":\"" + getUrl() + "/files/" + id + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && new File(mDir, path.substring(7)).isFile()) {
            reply(ex, 200, Files.readAllBytes(new File(mDir, path.substring(7)).toPath()));
        } else {
            reply(ex, path.equals("/") ? 200 : 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: UploadServer <port> <dir> <signature>; prints its URL. */
    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println(server.getUrl());
    }
}
