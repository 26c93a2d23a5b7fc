/*
 * Stand-in for the release mirror, a file server that can't be had here. It serves one folder
 * over HTTPS on loopback, with byte ranges, and builds release.json from the files in it:
 * files/** become "files" (path relative to files/), drivers/*.zip become "drivers", and
 * app.apk, with its version code in app.versionCode, becomes "apk".
 */
package mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle. A request for /release.json calls release() every time, which
 * walks the folder in sorted order and gives each file its url, size and SHA-256. Hashes are
 * cached in hashes under path, length and modification time, so an unchanged file is hashed once.
 * Any other path is resolved to its canonical form and gets 404 unless it lies inside the folder
 * and is a regular file. A single bytes=start-end or bytes=start- range gets 206, with the end
 * clamped to the last byte, or 416 when start passes end. Any other Range form, or ranges set to
 * false, gets the whole file with 200.
 */
public final class Mirror {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final File folder;
    private final HttpsServer server;
    private final Map<String, String> hashes = new HashMap<>();
    /** False makes the server ignore Range headers and always send whole files, as some do. */
    public volatile boolean ranges = true;

    public Mirror(File folder, int port) throws Exception {
        this.folder = folder.getCanonicalFile();
        server = tls.LoopbackTls.serve(port, "/", this::handle);
    }

    public int port() { return server.getAddress().getPort(); }

    /** Packs the stand-in driver of stubs/mirror/driver into folder/drivers/turnip.zip. */
    public static File driverPack(File folder) throws IOException {
        File zip = new File(folder, "drivers/turnip.zip");
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (File file : new File("stubs/mirror/driver").listFiles()) {
                out.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        return zip;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/release.json")) {
                send(exchange, 200, release().toString(2).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getPath() + "/") || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            long size = file.length(), start = 0, end = size - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null || !ranges ? null : RANGE.matcher(range);
            int status = 200;
            if (m != null && m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    send(exchange, 416, new byte[0]);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long length = end - start + 1;
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[1 << 16];
                for (long left = length; left > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        } catch (Exception e) {
            // The client sees the connection end.
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** release.json from the folder as it is now. */
    JSONObject release() throws Exception {
        JSONObject index = new JSONObject().put("schema", 1);
        JSONArray files = new JSONArray();
        File root = new File(folder, "files");
        for (File file : walk(root)) {
            String path = root.toPath().relativize(file.toPath()).toString();
            files.put(entry(file, "files/" + path).put("path", path));
        }
        index.put("files", files);
        JSONArray drivers = new JSONArray();
        for (File zip : walk(new File(folder, "drivers")))
            if (zip.getName().endsWith(".zip")) drivers.put(entry(zip, "drivers/" + zip.getName()));
        index.put("drivers", drivers);
        File apk = new File(folder, "app.apk");
        File version = new File(folder, "app.versionCode");
        if (apk.isFile() && version.isFile()) index.put("apk", entry(apk, "app.apk").put("versionCode",
                Integer.parseInt(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim())));
        return index;
    }

    private JSONObject entry(File file, String url) throws Exception {
        return new JSONObject().put("url", url).put("bytes", file.length()).put("sha256", sha256(file));
    }

    private synchronized String sha256(File file) throws Exception {
        String key = file.getPath() + ":" + file.length() + ":" + file.lastModified();
        String known = hashes.get(key);
        if (known != null) return known;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 255));
        hashes.put(key, hex.toString());
        return hex.toString();
    }

    private static List<File> walk(File dir) {
        List<File> out = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children == null) return out;
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) out.addAll(walk(child));
            else out.add(child);
        }
        return out;
    }
}
