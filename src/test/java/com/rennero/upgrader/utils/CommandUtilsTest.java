/*
 * Checks that CommandUtils.executeCommand collects every line a script writes to standard output
 * and to standard error, together with its exit code, even when each stream holds far more than a
 * pipe buffers.
 */
package com.rennero.upgrader.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.rennero.upgrader.models.CommandResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandUtilsTest {

    @TempDir
    Path folder;

    @Test
    void aDeployScriptThatPrintsMoreThanAPipeHoldsRunsToItsEnd() throws IOException {
        // Each seq 100000 writes 100000 lines, several hundred kilobytes, so both streams must be
        // drained while the script runs for it to reach exit 3.
        Files.write(folder.resolve("webapp_deploy.sh"), "seq 100000\nseq 100000 >&2\nexit 3\n".getBytes());

        // If the run blocks, the preemptive timeout fails the test after 30 seconds rather than
        // letting it hang.
        CommandResult result = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> CommandUtils.executeCommand("webapp_deploy.sh", "tfa", folder.toFile()));
        assertEquals(100000, result.getOutput().size());
        assertEquals(100000, result.getError().size());
        assertEquals(3, result.getExitValue());
    }
}
