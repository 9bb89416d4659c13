/*
 * Downloads a file over HTTP, reporting percentage progress to a callback, then checks the saved
 * file against an expected MD5 hex string if one is given. downloadFile streams the response to
 * disk, and then isFileCheckSumNotMatched hashes the saved file with getFileChecksum and compares
 * the result. The class also offers recursive deletion and reading a file's lines, with
 * IOException wrapped as RuntimeException.
 */
package com.rennero.upgrader.utils;

import com.rennero.upgrader.exceptions.CheckSumMisMatchException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	private static Logger logger = Logger.getLogger(FileUtils.class.getName());

	public static void downloadFile(String url, Path filePath, String md5ReceivedFromSAM, Consumer<Integer> callback) {

		logger.info(String.format("%s starting to download deployment artifact %s", "[WEBAPP-UPGRADER]", url));

		try {

			final URL downloadUrl = new URL(url);
			final HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(300000);  // read timeout is set to 5 minutes

			// Any status other than 200 is rejected, including other 2xx codes such as 206, and
			// the error body is included in the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new RuntimeException(String.format("%s Encountered non 200 response code while downloading application artifact. response_code - [%d], body - [%s]", "[WEBAPP-UPGRADER]", connection.getResponseCode(), IOUtils.toString(connection.getErrorStream(), StandardCharsets.UTF_8)));
			}

			final double totalSize = connection.getContentLengthLong();

			// getContentLengthLong returns -1 when the length is unknown, so this also rejects
			// responses with no length and keeps the progress divisor above zero.
			if (!(totalSize > 0)) {
				throw new RuntimeException(String.format("%s Unable to download the application artifact as content length is: %f", "[WEBAPP-UPGRADER]", totalSize));
			}

			// create the download directory if it is not present and override existing file
			Files.createDirectories(filePath.getParent());
			// Files.createFile fails if the file already exists, so any earlier copy is removed
			// first.
			Files.deleteIfExists(filePath);
			Files.createFile(filePath);

			try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
				 FileOutputStream outputStream = new FileOutputStream(filePath.toFile())) {

				double totalDownloaded = 0;
				Double progress;
				byte dataBuffer[] = new byte[1024];  // 1 KB buffer
				int bytesRead;

				// reading from stream and writing to output stream
				while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
					outputStream.write(dataBuffer, 0, bytesRead);
					totalDownloaded += bytesRead;
					// For example, 512 KB read of 2048 KB gives 25. intValue truncates, so 99.9
					// reports 99, and the same value can be sent for several reads in a row.
					progress = (totalDownloaded * 100) / totalSize;
					callback.accept(progress.intValue());
				}
			}

			// The check runs only after try-with-resources has closed the output stream, so every
			// written byte is on disk.
			if (isFileCheckSumNotMatched(filePath.toFile(), md5ReceivedFromSAM)) {
				throw new CheckSumMisMatchException(String.format("%s Your Download is incomplete, Kindly check your Internet connection and Retry", "[WEBAPP-UPGRADER]"));
			}

		} catch (IOException ex) {
			throw new RuntimeException(String.format("%s Download failed. Your internet connection may be poor. Please check your internet connection and then retry.", "[WEBAPP-UPGRADER]"), ex);
		} catch (CheckSumMisMatchException ex) {
			// It is rethrown unchanged so the generic Exception handler below does not wrap it.
			throw ex;
		} catch (Exception e) {
			// This also wraps the RuntimeExceptions thrown above for a bad status or length, so
			// callers see them as the cause.
			throw new RuntimeException(String.format("%s Encountered error while downloading application artifact", "[WEBAPP-UPGRADER]"), e);
		}

		logger.info(String.format("%s finished downloading deployment artifact", "[WEBAPP-UPGRADER]"));
	}

	/**
	 * Children are removed first because File.delete only removes empty directories. listFiles
	 * returns null for a plain file, which ends the recursion, and the result of delete is
	 * ignored.
	 */
	public static void deleteDir(File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		file.delete();
	}

	public static Stream<String> safeLines(Path path) {
		try {
			// The returned stream keeps the file open until the caller closes it.
			return Files.lines(path);
		} catch (IOException e) {
			throw new RuntimeException(String.format("%s : Encountered error while reading file in path %s", "[WEBAPP-UPGRADER]", path.toString()), e);
		}
	}

	/**
	 * This method validate the md5 hash for the given file.
	 * 
	 */
	private static boolean isFileCheckSumNotMatched(File downloadedFile, String md5ReceivedFromSAM) {
		try {

			// A null or blank expected value skips verification and counts as a match.
			if (md5ReceivedFromSAM != null && md5ReceivedFromSAM.trim().length() > 0) {
				String md5 = getFileChecksum(downloadedFile);

				// The comparison is case-sensitive against lowercase hex, so an uppercase expected
				// value counts as a mismatch.
				return !md5.equals(md5ReceivedFromSAM);
			}
		} catch (IOException e) {
			throw new RuntimeException(String.format("Unable to verify the checksum for downloaded artifact : %s", "[WEBAPP-UPGRADER]"), e);
		}
		return false;
	}

	/**
	 * Computes the MD5 checksum of the given file as a lowercase hex string.
	 * 
	 */
	public static String getFileChecksum(File file) throws IOException {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(file);

			byte[] byteArray = new byte[1024];
			int bytesCount = 0;

			while ((bytesCount = fis.read(byteArray)) != -1) {
				md.update(byteArray, 0, bytesCount);
			}

			fis.close();

			byte[] bytes = md.digest();

			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" instead
				// of "ffffffff".
				String hex = Integer.toHexString(0xff & bytes[i]);
				// A byte such as 0x0A gives "a", which is padded to "0a", so the digest is always
				// 32 characters.
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
		
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Encountered exception while generating file checksum", e);
		}

		return hexString.toString();
	}

}
