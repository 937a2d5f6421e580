/*
 * Builds tar.gz diagnostic archives and small text reports from the local file system, and deletes
 * entries from zip files. createTarGzip opens one tar stream over gzip and feeds it folders
 * through addFolder, then single files through addFile, then in-memory text through addString,
 * logging and skipping each failure so one bad path does not abort the archive. When
 * includeSensitiveInfo is false, folder walks drop files matching EXCLUDE_SENSITIVE_FILES and
 * blank the values of matching lines in the config files keyed in REMOVE_SENSITIVE_PASSWORD.
 * listPath and removeFromZip stand alone and share only the logger.
 */
package org.talend.ipaas.flow.helper.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ArchiveUtils {

    private static final Logger LOGGER = LogManager.getLogger(ArchiveUtils.class);

    /**
     * 100 MiB (104,857,600 bytes); folder files strictly smaller are read fully into memory so
     * they can be redacted and sized exactly, larger ones are streamed.
     */
    private static final long MAX_IN_MEMORY_COPY = 100 * 1024 * 1024L;
    private static final List<Pattern> EXCLUDE_SENSITIVE_FILES = createListExcludeSensitiveFiles();
    private static final Map<String, Pattern> REMOVE_SENSITIVE_PASSWORD = createMapSensitivePasswordsToRemove();

    private ArchiveUtils() {
        // nothing to do
    }

    /**
     * Each entry name is its path relativized against relativize, so relativize must be of the
     * same kind (absolute or relative) as the inputs; a mismatch throws inside addFile or
     * addFolder and is only logged. customInfo keys become entry names and their values the entry
     * contents.
     */
    public static void createTarGzip(Path relativize, List<Path> filePaths, List<Path> folderPaths, Path targetFile,
            Map<String, String> customInfo,
            Boolean includeSensitiveInfo) throws IOException {

        try (OutputStream fOut = Files.newOutputStream(targetFile);
                BufferedOutputStream buffOut = new BufferedOutputStream(fOut);
                GzipCompressorOutputStream gzOut = new GzipCompressorOutputStream(buffOut);
                TarArchiveOutputStream tOut = new TarArchiveOutputStream(gzOut)) {

            // POSIX modes make the stream write PAX headers for names over the 100-character ustar
            // limit and for numbers too large for the octal header fields, instead of failing.
            tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);

            LOGGER.info("Archiving folders...");
            for (Path folderPath : folderPaths) {
                try {
                    addFolder(tOut, folderPath, relativize, includeSensitiveInfo);
                } catch (Exception e) {
                    LOGGER.error("Not able to archive {}", folderPath, e);
                }
            }

            LOGGER.info("Archiving files...");
            for (Path filePath : filePaths) {

                try {
                    addFile(tOut, filePath, relativize);
                } catch (Exception e) {
                    LOGGER.error("Not able to archive {}", filePath, e);
                }
            }

            for (Map.Entry<String, String> info : customInfo.entrySet()) {
                try {
                    addString(info.getKey(),info.getValue(), tOut);
                } catch (Exception e) {
                    LOGGER.error("Not able to add file {}", info.getKey(), e);
                }
            }
            // finish writes the tar end-of-archive records before try-with-resources closes the
            // gzip and file streams.
            tOut.finish();
        }
    }

    private static void addString(String fileName, String data, TarArchiveOutputStream tOut)
			throws IOException {
			// The header size must equal the bytes written, so it comes from the encoded array,
			// not the string length; in a multi-byte charset "é" is one char but two bytes.
			byte[] dataInBytes = data.getBytes();
			ByteArrayInputStream byteStream = new ByteArrayInputStream(
					dataInBytes);

			TarArchiveEntry tarEntry = new TarArchiveEntry(fileName);
			tarEntry.setSize(dataInBytes.length);
			tOut.putArchiveEntry(tarEntry);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = byteStream.read(buffer)) > 0) {
				tOut.write(buffer, 0, len);
			}
			tOut.closeArchiveEntry();
		}
    
    /**
     * Adds one regular file without the exclusion or redaction applied in addFolder; a missing
     * path is only warned about, while a directory throws so the caller logs it.
     */
    private static void addFile(TarArchiveOutputStream tOut, Path filePath, Path relativize) throws IOException {
        if (!Files.exists(filePath)) {
            LOGGER.warn("File: {} does not exist", filePath);
            return;
        }
        if (!Files.isRegularFile(filePath)) {
            throw new IOException("Support only file!");
        }

        final Path targetFile = relativize.relativize(filePath);

        LOGGER.debug("File: {}", filePath);

        TarArchiveEntry tarEntry = new TarArchiveEntry(filePath.toFile(), targetFile.toString());
        tOut.putArchiveEntry(tarEntry);
        Files.copy(filePath, tOut);
        tOut.closeArchiveEntry();
    }

    private static void addFolder(TarArchiveOutputStream tOut, final Path folderPath, final Path relativize,
            final Boolean includeSensitiveInfo) throws IOException {
        if (!Files.exists(folderPath)) {
            LOGGER.warn("Folder: {} does not exist", folderPath);
            return;
        }
        if (!Files.isDirectory(folderPath)) {
            throw new IOException("Please provide a directory.");
        }

        // walkFileTree does not follow links by default, so a symbolic link reaches visitFile with
        // isSymbolicLink true and is skipped; directories get no entries of their own, only their
        // files.
        Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {

                if (attributes.isSymbolicLink() || isFileOrFolderExcluded(file, includeSensitiveInfo)) {
                    return FileVisitResult.CONTINUE;
                }

                try {
                    LOGGER.debug("Archiving file: {}", file);

                    final Path targetFile = relativize.relativize(file);
                    final TarArchiveEntry tarEntry;
                    final boolean inMemory;

                    byte[] content = null;
                    long size = Files.size(file);

                    // Example: a 2 KB properties file takes the in-memory branch, a 150 MB log the
                    // streaming branch.
                    if (size < MAX_IN_MEMORY_COPY) {
                        inMemory = true;
                        content = Files.readAllBytes(file);
                        // Redaction happens only in this branch, so files at or over the size
                        // limit are archived unredacted.
                        if (!includeSensitiveInfo) {
                            Optional<Pattern> passwordSensitive = findSensitivePasswordToRemove(file);
                            if (passwordSensitive.isPresent()) {
                                String newContent = replaceSensitivePasswords(content, passwordSensitive.get());
                                content = newContent.getBytes();
                            }
                        }
                        // The size comes from the possibly shortened content, because redaction
                        // removes values and the declared size must match the bytes written.
                        tarEntry = new TarArchiveEntry(targetFile.toString());
                        tarEntry.setSize(content.length);
                    } else {
                        LOGGER.warn(
                                "Archiving big file with direct copy, it may produce error if the file is currently being modified: {}",
                                file);
                        inMemory = false;
                        // This constructor reads the file's current length into the header;
                        // copyEntrySize then writes exactly that many bytes even if the file
                        // changes meanwhile.
                        tarEntry = new TarArchiveEntry(file.toFile(), targetFile.toString());
                    }

                    tOut.putArchiveEntry(tarEntry);
                    if (inMemory) {
                        tOut.write(content);
                    } else {
                        copyEntrySize(file, tOut, tarEntry.getSize());
                    }

                    tOut.closeArchiveEntry();
                    LOGGER.debug("Archived file: {}", file);
                } catch (IOException e) {
                    LOGGER.error("Unable to tar.gz: {}", file, e);
                }
                // Returning CONTINUE after a logged error skips only this file and keeps the walk
                // going.
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                LOGGER.error("Unable to tar.gz: {}", file, exc);
                // skip the visit but don't crash altogether
                return FileVisitResult.CONTINUE;
            }
        });

    }

    /**
     * Writes exactly size bytes from the file into the open entry, truncating extra content and
     * padding with zeros when the file is shorter or cannot be fully read.
     */
    private static void copyEntrySize(Path file, TarArchiveOutputStream tOut, long size) throws IOException {
        long written = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            int len;
            // Each read is capped at the bytes still owed, so a file that grew is cut at size;
            // with size 10,000 the reads take 8,192 then 1,808 bytes.
            while (written < size && (len = in.read(buffer, 0, (int) Math.min(buffer.length, size - written))) > 0) {
                tOut.write(buffer, 0, len);
                written += len;
            }
        } catch (IOException e) {
            LOGGER.error("Unable to fully read: {}", file, e);
        }
        // Zeroing the reused buffer turns it into padding: if the file shrank to 9,000 bytes
        // against a size of 10,000, the loop writes 1,000 zero bytes so the entry still matches
        // its header.
        Arrays.fill(buffer, (byte) 0);
        while (written < size) {
            int len = (int) Math.min(buffer.length, size - written);
            tOut.write(buffer, 0, len);
            written += len;
        }
    }

    /**
     * Returns a CSV text with one header row and one row per regular file under path; directories
     * and symbolic links get no rows, and a missing path yields the literal "not exists" with no
     * header.
     */
    public static String listPath(Path path, Path relativize) throws IOException {
        if (!Files.exists(path)) {
            LOGGER.warn("Path: {} does not exist", path);
            return "not exists";
        }

        List<String> tree = new ArrayList<>();
        tree.add("path,size,owner,creationTime,lastAccessTime,lastModifiedTime");
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
           
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                if (attributes.isSymbolicLink()) {
                    return FileVisitResult.CONTINUE;
                }

                LOGGER.debug("Listing file: {}", file);

                final Path targetFile = relativize.relativize(file);

                try {
                    BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                    long size = Files.size(file);
                    UserPrincipal owner = Files.getOwner(file);
                    // Example row: "logs/app.log,2048,someuser,<creation>,<access>,<modified>".
                    tree.add(String.format("%s,%s,%s,%s,%s,%s",targetFile, size, owner.getName(), attr.creationTime(), attr.lastAccessTime(), attr.lastModifiedTime()));

                } catch (Exception e) {
                    LOGGER.error("Unable to get attributes for: {}", file, e);
                    // On failure the file still gets a row with its path and five empty columns,
                    // so every visited file appears once.
                    tree.add(String.format("%s,,,,,", targetFile));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                LOGGER.error("Unable to visit: {}", file, e);
                // skip the visit but don't crash altogether
                return FileVisitResult.CONTINUE;
            }
        });
        return String.join("\n", tree);

    }

    /**
     * Opens the zip as a zip file system through a jar: URI and deletes pathToRemove with
     * everything beneath it; the empty env map means the zip must already exist. Failures are
     * logged and swallowed, so the caller cannot tell whether anything was removed, and changes
     * reach the file when the file system closes.
     */
    public static void removeFromZip(final File zipPath, final String pathToRemove) {
        final Map<String, String> env = new HashMap<>();
        try (FileSystem zipfs = FileSystems.newFileSystem(URI.create("jar:" + zipPath.toURI()), env)) {
            final Path pathInZipfile = zipfs.getPath(pathToRemove);
            LOGGER.debug("About to delete {} from zip file {}", pathToRemove, pathInZipfile.toUri());
        
            try {
                Files.walk(pathInZipfile)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            LOGGER.debug("About to delete entry {}", path.toUri());
                            Files.delete(path);
                        } catch (IOException e) {
                            LOGGER.error("Unable to delete {} from zip {}", path.toUri(), zipPath, e);
                        }
                    });
            } catch (IOException e) {
                LOGGER.error("Unable to delete {} from zip {}", pathInZipfile.toUri(), zipPath, e);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to delete {} from zip {}", pathToRemove, zipPath, e);
            // continue anyway...
        }
    }

    /**
     * Decodes the content as UTF-8 and, for each line matching the pattern, replaces that line's
     * text in the whole content with its part up to and including the first '=';
     * "keypair.keystore.password = abc" becomes "keypair.keystore.password =". Every pattern
     * requires '=', so indexOf never returns -1 for a matched line.
     */
    private static String replaceSensitivePasswords(byte[] content, Pattern passwordSensitiveToRemove) {
        String stringContent = new String(content, StandardCharsets.UTF_8);
        try (Scanner scanner = new Scanner(stringContent)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                Matcher matcher = passwordSensitiveToRemove.matcher(line);
                if (matcher.find()) {
                    stringContent = stringContent.replace(line, line.substring(0, line.indexOf('=') + 1));
                }
            }
        }

        return stringContent;
    }

    /**
     * A key matches when it is a suffix of the path string, wherever the walk root lies; no key is
     * a suffix of another, so HashMap order does not change the result.
     */
    private static Optional<Pattern> findSensitivePasswordToRemove(Path file) {
        return REMOVE_SENSITIVE_PASSWORD.entrySet().stream()
                .filter(entry -> file.toString().endsWith(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /**
     * Each pattern is searched anywhere in the path, so ".../etc/keystores/a.jks" and
     * ".../etc/node.key" are both excluded.
     */
    private static boolean isFileOrFolderExcluded(Path file, Boolean includeSensitiveInfo) {
        return !includeSensitiveInfo
                && EXCLUDE_SENSITIVE_FILES.stream().anyMatch(regex -> regex.matcher(file.toFile().getPath()).find());
    }

    /**
     * Each pattern anchors at line start, allows one optional whitespace before the key and before
     * '=', and the Maven one accepts any server id between "servers." and ".release".
     */
    private static Map<String, Pattern> createMapSensitivePasswordsToRemove() {

        final Map<String, Pattern> passwords = new HashMap<String, Pattern>();

        /*
         * file, regex
         *
         * a matching line keeps everything up to the first '=', its value is dropped
         */
        passwords.put("etc/org.talend.ipaas.rt.eventsource.amq.cfg",
                Pattern.compile("^(\\s?activemq\\.broker\\.password\\s?=).*$"));

        passwords.put("etc/org.talend.ipaas.rt.logs.cfg",
                Pattern.compile("^(\\s?account\\.secret\\.key\\s?=).*$"));

        passwords.put("etc/org.ops4j.pax.url.mvn.cfg",
                Pattern.compile("^(\\s?org\\.ops4j\\.pax\\.url\\.mvn\\.servers\\..+\\.release\\.secretKey\\s?=).*$"));

        passwords.put("etc/org.talend.ipaas.rt.keypair.manager.cfg",
                Pattern.compile("^(\\s?keypair\\.keystore\\.password\\s?=).*$"));

        passwords.put("etc/org.talend.observability.omc.appender.vault.cfg",
                Pattern.compile("^(\\s?vault\\.secretId\\s?=).*$"));

        passwords.put("etc/org.talend.ipaas.rt.dsrunner.talendruntime.client.cfg",
                Pattern.compile("^(\\s?talendruntime\\.jmx\\.password\\s?=).*$"));

        passwords.put("etc/org.talend.ipaas.rt.dsrunner.metrics.collector.cfg",
                Pattern.compile("^(\\s?ms\\.metric\\.collection\\.jolokia\\.password\\s?=).*$"));

        return passwords;
    }

    /**
     * Exclude from generation of sensitive info all the files matching
     * {@code Pattern.compile("filesOrFolderPattern")}
     * 
     * @return {@link List} containing a list of patterns
     */
    private static List<Pattern> createListExcludeSensitiveFiles() {

        // The first pattern catches any path inside an etc/keystores folder, the others any file
        // under etc, at any depth, ending in .key or .key.pub.
        return Arrays.asList(Pattern.compile("etc/keystores/"),
                Pattern.compile("etc/.+\\.key$"),
                Pattern.compile("etc/.+\\.key\\.pub$"));
    }

}
