/*
 * Shared fixture for the servlet tests: it starts the whole environment once per JVM and resets
 * per-test state before each test. startOnce launches two H2 TCP servers with seeded databases,
 * the SAM server answering from a JSON file under the temp root, and an embedded Tomcat serving
 * the upgrader servlet beside static tfa and smartreport contexts. resetTheStandIns restores the
 * rpos7 config, removes deployed version files and recopies SAM's data. Tests then drive the
 * servlet with post, get, startUpgrade and awaitStatus, and inspect what was reported through
 * crmPosts and samPosts.
 */
package com.rennero.upgrader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import com.rennero.upgrader.utils.PropertyReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.servlet.annotation.WebServlet;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import stubs.SamServer;

/**
 * The upgrader in an embedded Tomcat 9, with the stand-ins of stubs/ laid out the way stubs/start.sh
 * lays them: a deployment root holding Tomcat's base (tomcat/) and the base product's
 * dev_help/db_config.ini, H2 servers seeded from stubs/seed.sql, and the SAM stand-in answering
 * from a copy of stubs/sam-data.json.
 */
abstract class StandIns {

    /**
     * SAM product codes of the two apps, used as the top-level keys of sam-data.json that editSam
     * changes.
     */
    static final String TFA = "715-01.0";
    static final String SMARTREPORT = "806-01.0";
    /**
     * Temp deployment root shared by every test class in the JVM; a non-null value means startOnce
     * has already run.
     */
    static Path root;
    /**
     * Upgrader address with the port Tomcat actually bound, set only after Tomcat starts.
     */
    static String baseUrl;
    private static Path samData;

    @BeforeAll
    static void startOnce() throws Exception {
        // Static fields outlive a test class, so a later subclass reuses the running servers
        // instead of binding the same fixed ports a second time.
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("upgrader-deploy");
        // Each row gives a port, an H2 compatibility mode, then the databases to seed on that
        // server: three on the first server and one on the second.
        for (String[] database : new String[][] { { "1433", "MSSQLServer", "rpos7", "rpos6", "de" }, { "1521", "Oracle", "hq" } }) {
            // -ifNotExists lets the first connection create each database under root/db.
            Server.createTcpServer("-tcpPort", database[0], "-ifNotExists", "-baseDir", root.resolve("db").toString()).start();
            for (int i = 2; i < database.length; i++) {
                // The same seed.sql runs for every database, in the compatibility mode of its
                // server.
                RunScript.execute(dbUrl(database[0], database[i]) + ";MODE=" + database[1], "sa", "sa", "stubs/seed.sql", UTF_8, false);
            }
        }
        samData = root.resolve("sam-data.json");
        // The SAM server takes the port of the configured sam_url, so the upgrader's SAM calls
        // land on it.
        int samPort = new URI(PropertyReader.INSTANCE.getProperty("sam_url")).getPort();
        new SamServer(samPort, samData, Paths.get("stubs/webapp_deploy.sh"), root.resolve("sam-posts")).start();

        Tomcat tomcat = new Tomcat();
        // A base under root/tomcat places the WebReporter and RenneRoHQ folders written by
        // useBaseProduct beside it, the layout BaseProductDiscoveryTest builds around
        // catalina.base.
        tomcat.setBaseDir(root.resolve("tomcat").toString());
        // Port 0 lets the OS choose a free port; baseUrl reads the bound port after start.
        tomcat.setPort(0);
        Context upgrader = tomcat.addContext("/upgrader", null);
        Tomcat.addServlet(upgrader, "upgrader", new UpgraderServlet());
        // The context is added without configuration scanning, so the mapping is made by hand from
        // the first pattern of the servlet's own @WebServlet.
        upgrader.addServletMappingDecoded(UpgraderServlet.class.getAnnotation(WebServlet.class).value()[0], "upgrader");
        for (String app : new String[] { "tfa", "smartreport" }) {
            // Each app is a folder of plain files; tests write or delete its version file to set
            // which version the app reports.
            Context context = tomcat.addContext("/" + app, Files.createDirectories(root.resolve("tomcat/webapps/" + app)).toString());
            StandardRoot resources = new StandardRoot(context);
            // Caching is off so that a version file written or deleted during a test is seen by
            // the very next request.
            resources.setCachingAllowed(false);
            context.setResources(resources);
            Tomcat.addServlet(context, "default", new DefaultServlet());
            context.addServletMappingDecoded("/", "default");
        }
        // getConnector creates the default connector; embedded Tomcat 9 starts none unless it is
        // called.
        tomcat.getConnector();
        tomcat.start();
        baseUrl = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    /**
     * rpos7 installed, no app version deployed, SAM's data as stubs/ has it but quicker.
     */
    @BeforeEach
    void resetTheStandIns() throws IOException {
        useBaseProduct("rpos7");
        // Removing api/ removes tfa's version file, so the app reports no version until an upgrade
        // deploys one.
        FileUtils.deleteDirectory(root.resolve("tomcat/webapps/tfa/api").toFile());
        Files.deleteIfExists(root.resolve("tomcat/webapps/smartreport/version"));
        // A fresh copy undoes any editSam from the previous test.
        Files.copy(Paths.get("stubs/sam-data.json"), samData, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        for (String product : new String[] { TFA, SMARTREPORT }) {
            // Cuts the SAM server's simulated download and deploy to one second each.
            editSam(product, answer -> answer.getJSONObject("stub").put("download_seconds", 1).put("deploy_seconds", 1));
        }
    }

    /**
     * Installs one base product's db_config.ini: hq goes under RenneRoHQ and any other name under
     * WebReporter. Both folders are cleared first so only one product can be discovered.
     */
    static void useBaseProduct(String name) throws IOException {
        FileUtils.deleteDirectory(root.resolve("WebReporter").toFile());
        FileUtils.deleteDirectory(root.resolve("RenneRoHQ").toFile());
        Path devHelp = Files.createDirectories(root.resolve(name.equals("hq") ? "RenneRoHQ/dev_help" : "WebReporter/dev_help"));
        Files.copy(Paths.get("stubs/db_config", name + ".ini"), devHelp.resolve("db_config.ini"));
    }

    /**
     * Reads sam-data.json, lets edit change one product code's answer in place and writes the
     * whole file back; getJSONObject throws for an unknown code.
     */
    static void editSam(String productCode, Consumer<JSONObject> edit) throws IOException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(samData), UTF_8));
        edit.accept(data.getJSONObject(productCode));
        Files.write(samData, data.toString().getBytes(UTF_8));
    }

    /**
     * Sends POST /upgrader/upgrade, with no query when product is null, and returns just the
     * status code; getResponseCode blocks until the servlet answers.
     */
    static int post(String product) throws IOException {
        return request("POST", product == null ? "" : "?product=" + product).getResponseCode();
    }

    /**
     * Returns the body of a GET for the product; a non-2xx answer makes getInputStream throw
     * IOException.
     */
    static String get(String product) throws IOException {
        HttpURLConnection connection = request("GET", "?product=" + product);
        try (InputStream body = connection.getInputStream()) {
            return IOUtils.toString(body, UTF_8);
        }
    }

    /**
     * Only prepares the request; it is sent when the caller reads the code or the body.
     */
    private static HttpURLConnection request(String method, String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/upgrader/upgrade" + query).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * A POST that runs on while the test goes on, once a GET shows the upgrade under way.
     */
    static CompletableFuture<Integer> startUpgrade(String product) throws Exception {
        // The POST runs on the common pool because the servlet answers it only when the upgrade
        // has ended.
        CompletableFuture<Integer> upgrade = CompletableFuture.supplyAsync(() -> {
            try {
                return post(product);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A product's status reads SUCCESS before any upgrade, so a non-final status shows this
        // POST has begun.
        awaitStatus(product, status -> !finished(status));
        return upgrade;
    }

    /**
     * Every status a GET showed, in order, until one passes the test; 60 seconds at most.
     */
    static List<JSONObject> awaitStatus(String product, Predicate<JSONObject> done) throws Exception {
        List<JSONObject> seen = new ArrayList<>();
        // Polls every 50 ms and records only changes, so the polls DOWNLOADING, DOWNLOADING,
        // INSTALLING add two entries.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            JSONObject status = new JSONObject(get(product));
            // similar compares JSON content, so key order does not create a new entry.
            if (seen.isEmpty() || !status.similar(seen.get(seen.size() - 1))) {
                seen.add(status);
            }
            if (done.test(status)) {
                return seen;
            }
        }
        // fail throws; its generic return type lets it stand as the return value.
        return fail("no final status for " + product + ", saw " + seen);
    }

    /**
     * SUCCESS, FAILED and TIMEOUT end an upgrade, while INITIATING, DOWNLOADING and INSTALLING do
     * not.
     */
    static boolean finished(JSONObject status) {
        return status.getString("status").matches("SUCCESS|FAILED|TIMEOUT");
    }

    /**
     * What reached SAM through POST_TO_CRM rows of the base product's database.
     */
    static List<String> crmPosts(String database) throws SQLException {
        // Reads each POST_TO_CRM row's PTC_META_DATA from the named database on the 1433 server,
        // in the order the query returns them; tests treat the last one as the newest.
        List<String> posts = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(dbUrl("1433", database), "sa", "sa");
                ResultSet rows = connection.createStatement().executeQuery("select PTC_META_DATA from POST_TO_CRM")) {
            while (rows.next()) {
                posts.add(rows.getString(1));
            }
        }
        return posts;
    }

    /**
     * What was posted straight to the SAM stand-in at /sam_posting.php.
     */
    static String samPosts() throws IOException {
        Path log = root.resolve("sam-posts/sam_posting.php.log");
        // A missing log means nothing was posted yet and is returned as an empty string.
        return Files.exists(log) ? new String(Files.readAllBytes(log), UTF_8) : "";
    }

    private static String dbUrl(String port, String database) {
        return "jdbc:h2:tcp://localhost:" + port + "/" + database;
    }
}
