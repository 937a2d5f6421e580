package org.talend.ipaas.flow.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.flow.helper.service.ArchiverService;

import picocli.CommandLine;

public class ArchiverServiceTest {

    private static int run(String... args) {
        // Returns picocli's exit code: 0 on success and 2 on a usage error.
        return new CommandLine(new ArchiverService()).execute(args);
    }

    private static Map<String, String> read(Path tarGz) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(tarGz)))) {
            // Entries are read in order, each one fully, into a map from name to UTF-8 text.
            for (TarArchiveEntry e; (e = in.getNextTarEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    public void archivesAHomeWithBlankedPasswordsAndNoKeys(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        // Archiving blanks the password value and keeps the other lines.
        write(home.resolve("etc/org.talend.ipaas.rt.eventsource.amq.cfg"), "activemq.broker.url=tcp://127.0.0.1:61616\nactivemq.broker.password=s3cret\n");
        // Without --include-sensitive-info, both the key and the keystore must be left out. The
        // keystore is still listed in etc.keystores.csv.
        write(home.resolve("etc/host.key"), "KEY");
        write(home.resolve("etc/keystores/engine.jks"), "JKS");
        write(home.resolve("data/log/karaf.log"), "started");
        write(home.resolve("TalendJobServersFiles/jobexecutions/logs/job.log"), "ran");
        write(home.resolve("karaf.pid"), "42");

        Path out = tmp.resolve("out.tar.gz");
        // --no-dump keeps "dump-" entries out of the archive.
        assertEquals(0, run("-i", home.toString(), "-o", out.toString(), "--no-dump"));
        Map<String, String> entries = read(out);
        assertEquals("activemq.broker.url=tcp://127.0.0.1:61616\nactivemq.broker.password=\n",
                entries.get("etc/org.talend.ipaas.rt.eventsource.amq.cfg"));
        assertEquals("started", entries.get("data/log/karaf.log"));
        assertEquals("ran", entries.get("TalendJobServersFiles/jobexecutions/logs/job.log"));
        assertEquals("42", entries.get("karaf.pid"));
        assertTrue(entries.get("system.txt").contains("[java.version]"));
        // The row holds the path, then the size in bytes (3 for "JKS").
        assertTrue(entries.get("etc.keystores.csv").contains("etc/keystores/engine.jks,3,"));
        // A missing data/m2 directory is written as "not exists".
        assertEquals("not exists", entries.get("data.m2.csv"));
        assertFalse(entries.containsKey("etc/host.key"));
        assertFalse(entries.containsKey("etc/keystores/engine.jks"));
        assertFalse(entries.keySet().stream().anyMatch(name -> name.startsWith("dump-")));

        // The same output path is written again with the sensitive files included.
        assertEquals(0, run("-i", home.toString(), "-o", out.toString(), "--no-dump", "--include-sensitive-info"));
        entries = read(out);
        assertEquals("KEY", entries.get("etc/host.key"));
        assertTrue(entries.get("etc/org.talend.ipaas.rt.eventsource.amq.cfg").contains("password=s3cret"));
    }

    @Test
    public void wrongOutputNameOrMissingHomeIsAUsageError(@TempDir Path tmp) {
        // An output path that does not end in .tar.gz, or whose directory is missing, is a usage
        // error.
        assertEquals(2, run("-i", tmp.toString(), "-o", tmp.resolve("out.zip").toString(), "--no-dump"));
        assertEquals(2, run("-i", tmp.toString(), "-o", tmp.resolve("missing/out.tar.gz").toString(), "--no-dump"));
        Path out = tmp.resolve("out.tar.gz");
        // A missing home is also a usage error, and no archive is created.
        assertEquals(2, run("-i", tmp.resolve("missing").toString(), "-o", out.toString()));
        assertFalse(Files.exists(out));
    }
}
