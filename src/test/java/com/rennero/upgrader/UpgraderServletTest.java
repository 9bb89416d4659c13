/*
 * Runs full tfa upgrades with rpos7 as the base product and checks the servlet's contract: a POST
 * answers only when the upgrade has ended, a GET returns the product's last status as JSON, a
 * second POST during a run starts nothing, and an unknown or missing product gets 500.
 */
package com.rennero.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the upgrader, from a POST or GET at /upgrader/upgrade, with rpos7 as the base product.
 */
@Order(1)
class UpgraderServletTest extends StandIns {

    @Test
    void upgradeTfaDownloadsInstallsAndSucceedsOnceTheAppReportsTheMinimumVersion() throws Exception {
        CompletableFuture<Integer> upgrade = startUpgrade("tfa");
        List<JSONObject> seen = awaitStatus("tfa", StandIns::finished);
        // Collapses repeated neighbours through the backreference, so DOWNLOADING DOWNLOADING
        // INSTALLING becomes DOWNLOADING INSTALLING.
        String statuses = seen.stream().map(status -> status.getString("status")).collect(Collectors.joining(" ")).replaceAll("(\\w+)( \\1)+", "$1");

        assertEquals(200, (int) upgrade.get());
        // At least one DOWNLOADING status carries a percentage as its message.
        assertTrue(seen.stream().anyMatch(status -> status.getString("status").equals("DOWNLOADING") && status.getString("message").endsWith("%")), seen::toString);
        assertTrue(statuses.endsWith("DOWNLOADING INSTALLING INITIATING SUCCESS"), statuses);
        assertEquals("1.0.5", new String(Files.readAllBytes(root.resolve("tomcat/webapps/tfa/api/version"))));
        assertTrue(crmPosts("rpos7").stream().anyMatch(post -> post.contains("<patch_status>S</patch_status>")));
    }

    @Test
    void statusIsTheJsonOfTheProductsLastStatusAlsoBeforeAnyUpgrade() throws Exception {
        assertEquals("SUCCESS", new JSONObject(get("smartreport")).getString("status"));
    }

    @Test
    void aSecondPostWhileOneRunsStartsNothingAndUnknownProductsAreRefused() throws Exception {
        // A 3-second download keeps the first run busy long enough for a second POST, and exit
        // code 3 makes it end in failure.
        editSam(TFA, answer -> answer.getJSONObject("stub").put("deploy_exit_code", 3).put("download_seconds", 3));
        CompletableFuture<Integer> first = startUpgrade("tfa");
        awaitStatus("tfa", status -> status.getString("status").equals("DOWNLOADING"));

        // The second POST answers 200 at once, while the first is still running and its status
        // stays DOWNLOADING.
        assertEquals(200, post("tfa"));
        assertFalse(first.isDone());
        assertEquals("DOWNLOADING", new JSONObject(get("tfa")).getString("status"));
        // The first run then ends with 500 from its failed deploy.
        assertEquals(500, (int) first.get(30, TimeUnit.SECONDS));
        // An unknown product and a missing product parameter are both refused with 500.
        assertEquals(500, post("nosuchproduct"));
        assertEquals(500, post(null));
    }
}
