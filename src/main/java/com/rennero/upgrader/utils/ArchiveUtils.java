/*
 * Extracts a gzip-compressed tar archive entry by entry into a target folder, creating the
 * directories it needs. Any failure, including a rejected entry path, is first reported through
 * the shared SamService with the request passed in, then rethrown wrapped in a RuntimeException.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.services.SamService;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class ArchiveUtils {

    private static Logger logger = Logger.getLogger(ArchiveUtils.class.getName());
    private static SamService samService = new SamService();

    public static void unTar(Path filePath, Path targetFolder, SAMTicketRequest samTicketRequest) {
        logger.info(String.format("%s starting to unarchive downloaded artifact", LOG_TAG));
        final int BUFFER = 2048;
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(filePath.toFile())))) {
            for(TarArchiveEntry tarEntry = tarIn.getNextTarEntry(); tarEntry != null; tarEntry = tarIn.getNextTarEntry()){
                int count;
                byte data[] = new byte[BUFFER];
                // Joining resolves the entry name against the target. For target /opt/app and
                // entry ../x, the path normalizes to /opt, which does not start with /opt/app.
                Path targetEntryPath = Paths.get(targetFolder.toString(), tarEntry.getName());
                // reject entries that would be written outside the target folder
                if (!targetEntryPath.normalize().startsWith(targetFolder.normalize())) {
                    // This is caught by the catch Exception below, so a rejected entry is also
                    // reported to SAM before the method fails.
                    throw new IllegalStateException(String.format("%s : Archive entry outside target folder: %s", LOG_TAG, tarEntry.getName()));
                }
                if (tarEntry.isDirectory()) {
                    Files.createDirectories(targetEntryPath);
                    continue;
                }
                // Parents are created for each file because an archive may list a file before its
                // directory entry or leave that entry out.
                Files.createDirectories(targetEntryPath.getParent());
                // FileOutputStream overwrites any existing file at the entry path.
                try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetEntryPath.toFile()), BUFFER)) {
                    // The tar stream returns -1 at the end of the current entry, not the whole
                    // archive, so this loop copies exactly one file.
                    while ((count = tarIn.read(data, 0, BUFFER)) != -1) {
                        bufferedOutputStream.write(data, 0, count);
                    }
                }
            }
        }catch(Exception e){
            samService.reportToSAM(samTicketRequest,String.format("%s : Encountered error while extracting archive %s : %s", LOG_TAG, filePath, e.getMessage()) );
            throw new RuntimeException(String.format("%s : Encountered error while extracting archive %s", LOG_TAG, filePath ), e);
        }
        logger.info(String.format("%s finished un-archiving downloaded artifact", LOG_TAG));
    }

}
