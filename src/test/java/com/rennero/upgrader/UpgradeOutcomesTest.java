/*
 * Drives the upgrader servlet through each way an upgrade can end, using the shared fixture: an
 * app already current, a base product older than SAM's compatible version, a checksum mismatch, a
 * failed deploy, each other base product, and smartreport. Each test edits SAM's data or the
 * deployed files, posts, waits for a final status, then checks the status message and what was
 * reported, either as POST_TO_CRM rows in the base product's database or as direct posts logged by
 * the SAM server.
 */
package com.rennero.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Every other outcome of an upgrade, each base product, and smartreport, through UpgraderServlet.
 */
class UpgradeOutcomesTest extends StandIns {

    @Test
    void anAppOnTheMinimumVersionIsLeftAlone() throws Exception {
        // Writing 1.0.5, the version an upgrade deploys in the other tests, makes tfa already
        // current.
        Path versionFile = Files.createDirectories(root.resolve("tomcat/webapps/tfa/api")).resolve("version");
        Files.write(versionFile, "1.0.5".getBytes());
        int postsBefore = crmPosts("rpos7").size();

        assertEquals(200, post("tfa"));
        assertEquals("You're already on latest version", successOrFailure("tfa").getString("message"));
        // An unchanged row count shows nothing is reported when nothing was upgraded.
        assertEquals(postsBefore, crmPosts("rpos7").size());
    }

    @Test
    void aBaseProductOlderThanSamsCompatibleVersionMustBeUpdatedFirst() throws Exception {
        // A compatible version above the installed rpos7 stops the upgrade before any download.
        editSam(TFA, answer -> detail(answer, "500-07.0").put("compatible_version", "RPOS7.0_7.0.10.0"));
        int postsBefore = crmPosts("rpos7").size();

        // The POST still answers 200 while the status is FAILED, so a refused upgrade is not a
        // server error.
        assertEquals(200, post("tfa"));
        JSONObject status = successOrFailure("tfa");
        assertEquals("FAILED", status.getString("status"));
        assertEquals("Please update base product version to RPOS7.0_7.0.10.0 before proceeding.", status.getString("message"));
        assertEquals(postsBefore, crmPosts("rpos7").size());
    }

    @Test
    void anArtifactWhoseMd5DiffersFromSamsIsRefusedAndReported() throws Exception {
        // A hash that differs from the served artifact's makes the check after download fail.
        editSam(TFA, answer -> detail(answer, "500-07.0").put("file_hash", "0123456789abcdef0123456789abcdef"));

        assertEquals(500, post("tfa"));
        JSONObject status = successOrFailure("tfa");
        assertEquals("FAILED", status.getString("status"));
        assertTrue(status.getString("message").contains("Your Download is incomplete"));
        // The refused artifact leaves no dev_help/tfa folder behind.
        assertFalse(Files.exists(root.resolve("WebReporter/dev_help/tfa")));
        // (?s) lets .* cross the XML's newlines; the last row both reports F and names the
        // exception.
        assertTrue(last(crmPosts("rpos7")).matches("(?s).*<patch_status>F</patch_status>.*CheckSumMisMatchException.*"));
    }

    @Test
    void aFailedDeployRaisesATicketByTheBaseProductsMediumAndReportsF() throws Exception {
        // The SAM server's deploy step is told to exit with code 4.
        editSam(TFA, answer -> answer.getJSONObject("stub").put("deploy_exit_code", 4));

        assertEquals(500, post("tfa"));
        assertEquals("FAILED", successOrFailure("tfa").getString("status"));
        List<String> posts = crmPosts("rpos7");
        // For rpos7 the ticket is a POST_POS_ISSUE row written just before the F status row, so it
        // comes second to last.
        assertTrue(posts.get(posts.size() - 2).matches("(?s)<POST_POS_ISSUE><customer_id>10045</customer_id>.*exit code 4.*to version '1.0.5'.*"));
        assertTrue(last(posts).contains("<patch_status>F</patch_status>"));

        // With hq installed, the same failure goes straight to the SAM server, the ticket and then
        // the F status both appearing in its log.
        useBaseProduct("hq");
        assertEquals(500, post("tfa"));
        String samPosts = samPosts();
        assertTrue(samPosts.matches("(?s).*<POST_POS_ISSUE>.*exit code 4.*<patch_status>F</patch_status>.*"), samPosts);
    }

    @Test
    void eachOtherBaseProductReadsItsOwnDatabaseAndUpgradesTfa() throws Exception {
        // Deleting the version file each round keeps tfa from already being current, so each base
        // product runs a full upgrade against its own database.
        for (String baseProduct : new String[] { "rpos6", "de", "hq" }) {
            useBaseProduct(baseProduct);
            Files.deleteIfExists(root.resolve("tomcat/webapps/tfa/api/version"));

            assertEquals(200, post("tfa"));
            assertEquals("{\"status\":\"SUCCESS\"}", successOrFailure("tfa").toString(), baseProduct);
            // hq's status goes to the SAM server's log, the others' to their own POST_TO_CRM
            // table.
            String statusPosts = baseProduct.equals("hq") ? samPosts() : last(crmPosts(baseProduct));
            assertTrue(statusPosts.contains("<patch_status>S</patch_status>"), baseProduct);
        }
    }

    @Test
    void smartreportUpgradesBesideTfasOwnStatus() throws Exception {
        // RPOS7.0_9 fails tfa's compatibility check, since 9 beats the installed 7 at the first
        // part, leaving tfa with a FAILED status that smartreport's run must not change.
        editSam(TFA, answer -> detail(answer, "500-07.0").put("compatible_version", "RPOS7.0_9"));
        post("tfa");
        String tfaStatus = get("tfa");

        assertEquals(200, post("smartreport"));
        assertEquals("{\"status\":\"SUCCESS\"}", successOrFailure("smartreport").toString());
        // The version file holds the 2.1.0 that smartreport's upgrade deployed.
        assertEquals("2.1.0", new String(Files.readAllBytes(root.resolve("tomcat/webapps/smartreport/version"))));
        assertEquals(tfaStatus, get("tfa"));
    }

    /**
     * Gives the last status awaitStatus saw, the final one.
     */
    private static JSONObject successOrFailure(String product) throws Exception {
        List<JSONObject> seen = awaitStatus(product, StandIns::finished);
        return seen.get(seen.size() - 1);
    }

    /**
     * Finds the product_details entry for a base product code, throwing if SAM's answer has none.
     */
    private static JSONObject detail(JSONObject answer, String baseProductCode) {
        JSONArray details = answer.getJSONArray("product_details");
        for (int i = 0; i < details.length(); i++) {
            if (details.getJSONObject(i).getString("pcode").equals(baseProductCode)) {
                return details.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException(baseProductCode);
    }

    private static String last(List<String> posts) {
        return posts.get(posts.size() - 1);
    }
}
