package org.talend.ipaas.rt.cr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cxf.helpers.FileUtils;

/**
 * Helper for download {@link CustomResources}
 *
 */
public final class CRDownloadHelper {

	private CRDownloadHelper() {
	}

    /**
     * Download custom resources from url and extract for directory to temporary location
     * @param url of CR
     * @param isDirectory whether the resource is a zip archive to extract
     * @return Location where extracted resources
     * @throws IOException If there was a problem extracting to temporary directory
     */
    public static String downloadCustomResource(URL url, boolean isDirectory) throws IOException {
        return downloadCustomResource(url, isDirectory, 0, null);
    }

    /**
     * Download custom resources from url into a folder and extract for directory
     * @param url of CR
     * @param isDirectory whether the resource is a zip archive to extract
     * @param timeoutSeconds connect and read timeout of the download, 0 for none
     * @param directory folder of the downloaded file or extracted directory, null for the temporary folder
     * @return Location where extracted resources
     * @throws IOException If there was a problem downloading or extracting
     */
    public static String downloadCustomResource(URL url, boolean isDirectory, long timeoutSeconds, Path directory)
            throws IOException {
        // The download is always written to a temp file first; for archives it is deleted after
        // extraction.
        Path file = null == directory ? Files.createTempFile(null, null) : Files.createTempFile(directory, null, null);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
        try (InputStream input = connection.getInputStream()) {
            Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
            if (!isDirectory) {
                return file.toString();
            } else {
                Path dir;
                // dir is normalized so the startsWith test in resolveSafe compares against a
                // normalized path.
                dir = (null == directory ? Files.createTempDirectory(null) : Files.createTempDirectory(directory, null)).normalize();
                try (final ZipInputStream zis = new ZipInputStream(Files.newInputStream(file))) {
                    ZipEntry nextEntry = null;
                    while ((nextEntry = zis.getNextEntry()) != null) {
                        // Directory entries are skipped; parent folders are created from each
                        // file's path instead.
                        if (!nextEntry.isDirectory()) {
                            final Path zipFile = resolveSafe(dir, nextEntry.getName());
                            // Entries that would escape dir are silently dropped rather than
                            // failing the whole extraction.
                            if (null != zipFile) {
                                Files.createDirectories(zipFile.getParent());
                                // Copies only the current entry's bytes; Files.copy fails if the
                                // same name appears twice in the archive.
                                Files.copy(zis, zipFile);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failed extraction removes the partially filled directory before
                    // rethrowing.
                    FileUtils.removeDir(dir.toFile());
                    throw e;
                } finally {
                    Files.delete(file);
                }
                return dir.toString();
            }
        } catch (IOException e) {
            // Covers failures before or during the copy; deleteIfExists tolerates the file already
            // removed by the inner finally.
            Files.deleteIfExists(file);
            throw e;
        }
    }

    /**
     * resolve file and check that he is correct (not in parent folder etc.)
     *
     * @param dir        parent directory
     * @param targetFile createing file
     * @return file or null if it not correct
     */
    public static Path resolveSafe(final Path dir, final String targetFile) {
        // Normalizing after resolve collapses ".." segments, so "a/../../x" ends outside dir and
        // fails the startsWith check.
        final Path test = dir.resolve(targetFile).normalize();
        // A name that resolves to dir itself (for example "." or "") is rejected as well as
        // anything outside it.
        if (test.startsWith(dir) && !test.equals(dir)) {
            return test;
        }
        return null;
    }
}
