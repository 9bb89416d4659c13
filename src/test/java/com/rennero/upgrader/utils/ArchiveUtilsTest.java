/*
 * Builds small gzip-compressed tar files in a temporary folder and checks ArchiveUtils.unTar on
 * them. It must write each entry under the target folder, create folder entries and the parents of
 * nested files, and throw for an entry whose path leads out of the target. Every file entry built
 * by tarGz holds its own name as content, so each test reads a file back and compares it with its
 * path.
 */
package com.rennero.upgrader.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.SAMTicketRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveUtilsTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so both tests can reuse the
     * names work and nested.tar.gz.
     */
    @TempDir
    Path root;

    @Test
    void unTarWritesEntriesIntoTheFolderAndRefusesOnesOutsideIt() throws IOException {
        Path folder = Files.createDirectories(root.resolve("work"));
        SAMTicketRequest ticket = new SAMTicketRequest(BaseProduct.HQ, "1", "715-01.0", "1.0.5");

        Path good = tarGz("good.tar.gz", "webapp_deploy.sh");
        ArchiveUtils.unTar(good, folder, ticket);
        assertEquals("webapp_deploy.sh", new String(Files.readAllBytes(folder.resolve("webapp_deploy.sh"))));

        // From work, ../escaped.sh resolves to root/escaped.sh. The assertion after the throw
        // checks that nothing was written there.
        Path evil = tarGz("evil.tar.gz", "../escaped.sh");
        assertThrows(RuntimeException.class, () -> ArchiveUtils.unTar(evil, folder, ticket));
        assertFalse(Files.exists(root.resolve("escaped.sh")));
    }

    @Test
    void unTarMakesFolderEntriesAndTheFoldersOfNestedFiles() throws IOException {
        Path folder = Files.createDirectories(root.resolve("work"));
        SAMTicketRequest ticket = new SAMTicketRequest(BaseProduct.HQ, "1", "715-01.0", "1.0.5");

        // conf/ ends in a slash, so it becomes a folder entry. lib/app.jar comes with no entry for
        // lib, so unTar has to create that folder itself.
        ArchiveUtils.unTar(tarGz("nested.tar.gz", "conf/", "lib/app.jar"), folder, ticket);
        assertTrue(Files.isDirectory(folder.resolve("conf")));
        assertEquals("lib/app.jar", new String(Files.readAllBytes(folder.resolve("lib/app.jar"))));
    }

    /**
     * A name ending in / is a folder entry; any other is a file holding its own name.
     */
    private Path tarGz(String name, String... entryNames) throws IOException {
        Path file = root.resolve(name);
        // Closing the tar stream at the end of the try writes the tar end blocks and the gzip
        // trailer before the file is returned.
        try (OutputStream out = Files.newOutputStream(file);
                TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            for (String entryName : entryNames) {
                // The true argument keeps leading slashes and drive letters in the name rather
                // than stripping them.
                TarArchiveEntry entry = new TarArchiveEntry(entryName, true);
                // isDirectory is true only for a name ending in /, and such an entry gets no
                // bytes.
                byte[] content = entry.isDirectory() ? new byte[0] : entryName.getBytes();
                // The size must be set before putArchiveEntry and must equal the bytes written, or
                // the library throws on write or on closeArchiveEntry.
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        return file;
    }
}
