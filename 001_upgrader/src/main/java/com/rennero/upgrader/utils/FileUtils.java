/*
 * Downloads an artifact over HTTP into a local file, reporting integer percentage progress to a
 * callback, and provides recursive directory deletion and line streaming of a file. downloadFile
 * makes one connection only to learn the content length and a second through openStream for the
 * bytes. Each method converts checked IOExceptions into RuntimeExceptions, so callers and stream
 * lambdas need no checked handling.
 */
package com.rennero.upgrader.utils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class FileUtils {

    private static Logger logger = Logger.getLogger(FileUtils.class.getName());

    public static void downloadFile(String url, Path filePath, Consumer<Integer> callback) {
        logger.info(String.format("%s starting to download deployment artifact %s", LOG_TAG,  url));
        try {
            final URL downloadUrl = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            // getContentLength returns -1 when the server sends no length, so unknown and empty
            // bodies both fail the check below. The RuntimeException thrown there is not an
            // IOException, so the catch further down lets it pass unwrapped.
            final double totalSize = connection.getContentLength();
            if (!(totalSize > 0)) {
                throw new RuntimeException(String.format("%s Unable to download the application artifact as content length is: %f", LOG_TAG, totalSize));
            }
            Files.createDirectories(filePath.getParent());
            // Deleting and recreating means the download always starts from an empty file, never
            // appending to an earlier partial one.
            Files.deleteIfExists(filePath);
            Files.createFile(filePath);
            try (BufferedInputStream inputStream = new BufferedInputStream(downloadUrl.openStream());
                    FileOutputStream outputStream = new FileOutputStream(filePath.toFile())) {
                double totalDownloaded = 0;
                int count;
                byte[] data = new byte[1024];
                while ((count = inputStream.read(data, 0, 1024)) != -1) {
                    outputStream.write(data, 0, count);
                    totalDownloaded += count;
                    // The size is held as a double so the division keeps fractions. For a
                    // 512000-byte file, 1024 bytes gives 0.2, reported as 0, and 5120 bytes gives
                    // 1. The callback fires once per chunk, so the same percentage repeats across
                    // many calls.
                    Double progress = (totalDownloaded * 100) / (totalSize);
                    callback.accept(progress.intValue());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s Encountered error while downloading application artifact", LOG_TAG), e);
        }
        logger.info(String.format("%s finished downloading deployment artifact", LOG_TAG));
    }

    public static void deleteDir(File file) {
        // listFiles returns null for a plain file or on a read error, so files skip the loop and
        // are deleted directly.
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                // Children go first because File.delete cannot remove a non-empty directory.
                deleteDir(f);
            }
        }
        file.delete();
    }

    public static Stream<String> safeLines(Path path) {
        try {
            // Files.lines reads lazily and keeps the file open until the returned stream is
            // closed.
            return Files.lines(path);
        } catch (IOException e) {
            throw new RuntimeException(String.format("%s : Encountered error while reading file in path %s", LOG_TAG, path.toString()), e);
        }
    }

}
