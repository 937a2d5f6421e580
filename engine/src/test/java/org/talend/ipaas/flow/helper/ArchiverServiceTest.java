/*
 * Drives the archiver command through picocli against homes built in a temporary directory, and
 * reads the tar.gz it writes back into a map of entry name to UTF-8 text. One test compares the
 * default archive, which blanks passwords and leaves key files out, with one made using
 * --include-sensitive-info; another checks the usage errors. The last starts an in-process SSH
 * server with a known RSA host key and checks that a dump is requested only when the home's
 * etc/host.key.pub holds that key.
 */
package org.talend.ipaas.flow.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.flow.helper.service.ArchiverService;

import picocli.CommandLine;

public class ArchiverServiceTest {

    private static int run(String... args) {
        // Returns picocli's exit code: 0 after a normal run, and 2 for the usage errors these
        // tests expect.
        return new CommandLine(new ArchiverService()).execute(args);
    }

    private static Map<String, String> read(Path tarGz) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GzipCompressorInputStream(Files.newInputStream(tarGz)))) {
            // Each entry's content is read to its end before the next entry is fetched.
            for (TarArchiveEntry e; (e = in.getNextTarEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static void write(Path file, String text) throws Exception {
        // Parent directories are created first, so a test can name a file at any depth under the
        // home.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    public void archivesAHomeWithBlankedPasswordsAndNoKeys(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        write(home.resolve("etc/org.talend.ipaas.rt.eventsource.amq.cfg"), "activemq.broker.url=tcp://127.0.0.1:61616\nactivemq.broker.password=s3cret\n");
        write(home.resolve("etc/host.key"), "KEY");
        write(home.resolve("etc/keystores/engine.jks"), "JKS");
        write(home.resolve("data/log/karaf.log"), "started");
        write(home.resolve("TalendJobServersFiles/jobexecutions/logs/job.log"), "ran");
        write(home.resolve("karaf.pid"), "42");

        Path out = tmp.resolve("out.tar.gz");
        assertEquals(0, run("-i", home.toString(), "-o", out.toString(), "--no-dump"));
        Map<String, String> entries = read(out);
        // Only the value after activemq.broker.password= is emptied; the broker URL line and both
        // line endings stay as written.
        assertEquals("activemq.broker.url=tcp://127.0.0.1:61616\nactivemq.broker.password=\n",
                entries.get("etc/org.talend.ipaas.rt.eventsource.amq.cfg"));
        assertEquals("started", entries.get("data/log/karaf.log"));
        assertEquals("ran", entries.get("TalendJobServersFiles/jobexecutions/logs/job.log"));
        assertEquals("42", entries.get("karaf.pid"));
        assertTrue(entries.get("system.txt").contains("[java.version]"));
        // The keystore is listed rather than copied: its row gives the path and then its size, 3
        // bytes for the text JKS.
        assertTrue(entries.get("etc.keystores.csv").contains("etc/keystores/engine.jks,3,"));
        assertEquals("not exists", entries.get("data.m2.csv"));
        assertFalse(entries.containsKey("etc/host.key"));
        assertFalse(entries.containsKey("etc/keystores/engine.jks"));
        assertFalse(entries.keySet().stream().anyMatch(name -> name.startsWith("dump-")));

        // The same output path is written again, so the entries read next come only from this
        // second run.
        assertEquals(0, run("-i", home.toString(), "-o", out.toString(), "--no-dump", "--include-sensitive-info"));
        entries = read(out);
        // With --include-sensitive-info the key file is copied and the password keeps its value.
        assertEquals("KEY", entries.get("etc/host.key"));
        assertTrue(entries.get("etc/org.talend.ipaas.rt.eventsource.amq.cfg").contains("password=s3cret"));
    }

    @Test
    public void wrongOutputNameOrMissingHomeIsAUsageError(@TempDir Path tmp) {
        // An output name that doesn't end in .tar.gz is refused with code 2, and so is one whose
        // parent directory is missing.
        assertEquals(2, run("-i", tmp.toString(), "-o", tmp.resolve("out.zip").toString(), "--no-dump"));
        assertEquals(2, run("-i", tmp.toString(), "-o", tmp.resolve("missing/out.tar.gz").toString(), "--no-dump"));
        Path out = tmp.resolve("out.tar.gz");
        // A missing home is also a usage error, and nothing is written to the output path.
        assertEquals(2, run("-i", tmp.resolve("missing").toString(), "-o", out.toString()));
        assertFalse(Files.exists(out));
    }

    /** As Karaf writes etc/host.key.pub. */
    private static String pem(PublicKey key) {
        // The MIME encoder breaks the Base64 text into lines; SSHUtils.sshRsaKey strips the
        // markers and all whitespace before it decodes.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END PUBLIC KEY-----\n";
    }

    @Test
    public void dumpIsAskedOnlyOfTheHostWithTheKeyOfTheHome(@TempDir Path tmp) throws Exception {
        Path home = tmp.resolve("home");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair hostKey = generator.generateKeyPair();
        // Commands are recorded on the server's command thread and read by the test thread.
        List<String> commands = new CopyOnWriteArrayList<>();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Only the user tadmin with the password tadmin can log in; the args below pass no
        // credentials.
        sshd.setPasswordAuthenticator((user, password, session) -> "tadmin".equals(user) && "tadmin".equals(password));
        sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                commands.add(command);
                // as Karaf's dev:dump-create does, into the engine home
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve(command.split(" ")[1])))) {
                    for (String entry : new String[] {"bundles.txt", "heapdump.hprof", "log/karaf.log"}) {
                        zip.putNextEntry(new ZipEntry(entry));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                onExit(0);
            }
        });
        sshd.start();
        try {
            Path out = tmp.resolve("out.tar.gz");
            String[] args = {"-i", home.toString(), "-o", out.toString(), "--host", "127.0.0.1", "--port", String.valueOf(sshd.getPort())};
            // the home's key is another one: the host is not this engine
            write(home.resolve("etc/host.key.pub"), pem(generator.generateKeyPair().getPublic()));
            // The server presents a key other than the home's, so strict host checking refuses the
            // session; the run still exits with 0 and no command arrives.
            assertEquals(0, run(args));
            assertTrue(commands.isEmpty());

            // Now the home's key is the server's own, so the host is taken to be this engine.
            write(home.resolve("etc/host.key.pub"), pem(hostKey.getPublic()));
            assertEquals(0, run(args));
            assertEquals(1, commands.size());
            String dump = commands.get(0).split(" ")[1];
            assertTrue(read(out).containsKey(dump));
            assertFalse(Files.exists(home.resolve(dump)));
        } finally {
            sshd.stop(true);
        }
    }
}
