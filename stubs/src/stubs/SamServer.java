package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SAM server, on this machine's loopback. It answers from a data file that a
 * person can edit (stubs/sam-data.json), read again at each request: one entry per product code,
 * holding the JSON that SAM answers for it, and a "stub" part that says how the artifact behaves.
 * <ul>
 * <li>GET /license_module/get_latest_version_url.php?product_code=... answers the product's entry
 * without its "stub" part; each product detail without a download_path or file_hash gets this
 * server's link to the artifact and the MD5 of the bytes served there.</li>
 * <li>GET /artifacts/NAME serves the artifact named in a "stub" part: a tar.gz holding
 * webapp_deploy.sh (the script given at start) and deploy.env, which tells that script the version
 * to deploy (deployed_version), its exit code (deploy_exit_code) and how long it takes
 * (deploy_seconds). The bytes go out over download_seconds.</li>
 * <li>Every POST is appended to a log file named after its path in the posts folder.</li>
 * </ul>
 * Usage: java stubs.SamServer PORT DATA_FILE DEPLOY_SCRIPT POSTS_DIR
 */
public class SamServer {

    private static final String VERSION_PATH = "/license_module/get_latest_version_url.php";
    private static final String ARTIFACT_PATH = "/artifacts/";
    private static final int DOWNLOAD_STEPS = 10;

    private final HttpServer server;
    private final Path dataFile;
    private final Path deployScript;
    private final Path postsDir;

    public SamServer(int port, Path dataFile, Path deployScript, Path postsDir) throws IOException {
        this.dataFile = dataFile;
        this.deployScript = deployScript;
        this.postsDir = postsDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        new SamServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3])).start();
        System.out.printf("SAM stand-in at http://localhost:%s answering from %s; posts kept in %s%n", args[0], args[1], args[3]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                keepPost(exchange, path);
            } else if (path.equals(VERSION_PATH)) {
                answerVersions(exchange);
            } else if (path.startsWith(ARTIFACT_PATH)) {
                serveArtifact(exchange, path.substring(ARTIFACT_PATH.length()));
            } else {
                send(exchange, 404, "no such path " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void answerVersions(HttpExchange exchange) throws IOException {
        String productCode = queryParameter(exchange, "product_code");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), UTF_8));
        if (productCode == null || !data.has(productCode)) {
            send(exchange, 404, "no versions for product code " + productCode);
            return;
        }
        JSONObject answer = data.getJSONObject(productCode);
        JSONObject stub = (JSONObject) answer.remove("stub");
        String downloadPath = "http://" + exchange.getRequestHeaders().getFirst("Host") + ARTIFACT_PATH + stub.getString("artifact");
        String fileHash = md5(artifact(stub));
        JSONArray details = answer.getJSONArray("product_details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            if (!detail.has("download_path")) {
                detail.put("download_path", downloadPath);
            }
            if (!detail.has("file_hash")) {
                detail.put("file_hash", fileHash);
            }
        }
        send(exchange, 200, answer.toString(2));
    }

    private void serveArtifact(HttpExchange exchange, String name) throws IOException, InterruptedException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), UTF_8));
        for (String productCode : data.keySet()) {
            JSONObject stub = data.getJSONObject(productCode).getJSONObject("stub");
            if (stub.getString("artifact").equals(name)) {
                byte[] bytes = artifact(stub);
                long pauseMillis = stub.optLong("download_seconds") * 1000 / DOWNLOAD_STEPS;
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream body = exchange.getResponseBody();
                for (int step = 0; step < DOWNLOAD_STEPS; step++) {
                    int from = bytes.length * step / DOWNLOAD_STEPS;
                    body.write(bytes, from, bytes.length * (step + 1) / DOWNLOAD_STEPS - from);
                    body.flush();
                    Thread.sleep(pauseMillis);
                }
                return;
            }
        }
        send(exchange, 404, "no artifact " + name);
    }

    private byte[] artifact(JSONObject stub) throws IOException {
        String deployEnv = String.format("VERSION='%s'%nEXIT_CODE=%d%nDEPLOY_SECONDS=%d%n", stub.optString("deployed_version"),
                stub.optInt("deploy_exit_code"), stub.optInt("deploy_seconds"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            addEntry(tar, "webapp_deploy.sh", Files.readAllBytes(deployScript));
            addEntry(tar, "deploy.env", deployEnv.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void addEntry(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        entry.setModTime(0);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }

    private synchronized void keepPost(HttpExchange exchange, String path) throws IOException {
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), UTF_8);
        Files.createDirectories(postsDir);
        String record = String.format("POST %s at %s%n%s%n%n", path, LocalDateTime.now(), body);
        Files.write(postsDir.resolve(path.substring(1).replace('/', '_') + ".log"), record.getBytes(UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(exchange, 200, "kept");
    }

    private static String queryParameter(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return null;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
