/*
 * Command-line tool that gathers a remote engine's state into one tar.gz archive. Picocli fills
 * the options and calls setOutput when -o is given, then calls call(). call() collects config, log
 * and job folders plus a few single files. It can also ask the running engine over SSH for a Karaf
 * dump, which createKarafDump trims. Listings of further paths and system information go in as
 * generated text entries. Exit code 0 means success, 2 a missing home directory, and 1 any
 * unexpected failure; a failed dump or listing is only logged.
 */
package org.talend.ipaas.flow.helper.service;

import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.talend.ipaas.flow.helper.config.LoggingMixin;
import org.talend.ipaas.flow.helper.utils.ArchiveUtils;
import org.talend.ipaas.flow.helper.utils.SSHUtils;
import org.talend.ipaas.flow.helper.utils.SystemInfoUtils;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

@Command(name = "talend-re-helper", header = {
        "",
        "@|fg(blue) ██████╗ ███████╗    ██╗  ██╗███████╗██╗     ██████╗ ███████╗██████╗ |@",
        "@|fg(blue) ██╔══██╗██╔════╝    ██║  ██║██╔════╝██║     ██╔══██╗██╔════╝██╔══██╗|@",
        "@|fg(blue) ██████╔╝█████╗      ███████║█████╗  ██║     ██████╔╝█████╗  ██████╔╝|@",
        "@|fg(blue) ██╔══██╗██╔══╝      ██╔══██║██╔══╝  ██║     ██╔═══╝ ██╔══╝  ██╔══██╗|@",
        "@|fg(blue) ██║  ██║███████╗    ██║  ██║███████╗███████╗██║     ███████╗██║  ██║|@",
        "@|fg(blue) ╚═╝  ╚═╝╚══════╝    ╚═╝  ╚═╝╚══════╝╚══════╝╚═╝     ╚══════╝╚═╝  ╚═╝|@",
        ""
        },
        versionProvider = VersionProviderService.class,
        description = "@|fg(green) Create a tar.gz archive containing all necessary files about the remote engine state.|@",
        mixinStandardHelpOptions = true, //help and version information
        synopsisHeading = "@|bold,underline Usage|@:%n%n",
        descriptionHeading = "%n@|bold,underline Description|@:%n%n",
        parameterListHeading = "%n@|bold,underline Parameters|@:%n",
        optionListHeading = "%n@|bold,underline Options|@:%n%n",
        exitCodeListHeading = "%n@|bold,underline Exit Codes|@:%n%n",
        exitCodeList = {"0:Successful program execution", "1:Internal software error: an exception occurred when invoking the business logic of this command.", "2:Usage error: user input for the command was incorrect, e.g., the wrong number of arguments, a bad flag, a bad syntax in a parameter, etc."}
)
public class ArchiverService implements Callable<Integer> {

    private final static Logger LOGGER = LogManager.getLogger(ArchiverService.class);
    // Shared by the default output name and the dump name, so both get a UTC timestamp of the same
    // pattern.
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_hh-mm-ss").withZone(ZoneId.of("UTC"));

    @Mixin
    private LoggingMixin loggingMixin;

    @Spec
    private CommandSpec spec;
    // Computed once when the object is built, so the default name carries construction time;
    // setOutput replaces it only when -o is given.
    private Path output = Paths.get(String.format("./extract-%s.tar.gz", DATE_TIME_FORMATTER.format(Instant.now())));

    @Option(names = {"-i", "--input"}, description = "Remote engine home\n" +
            "(default: `${DEFAULT-VALUE}`)")
    private Path home = Paths.get("../");

    // Negatable option: --no-dump sets this to false and skips the SSH dump entirely, which also
    // makes the port, host, user, password and heapdump options irrelevant.
    @Option(names = "--no-dump", negatable = true, description = "Generate a Karaf dump with dev:dump-create\n" +
            "(default: `--dump`)")
    private Boolean dump = true;

    @Option(names = "--heapdump", negatable = true, description = "Remove heapdump.hprof generated Karaf dump, not used when --no-dump\n" +
            "(default: `--no-heapdump`)")
    private Boolean heapdump = false;
    @Option(names = "--no-joblogs", negatable = true, description = "Include job execution logs\n" +
            "(default: `--joblogs`)")
    private Boolean jobLogs = true;

    @Option(names = "--port", description = "Karaf ssh port, not used when --no-dump\n" +
            "(default: `${DEFAULT-VALUE}`)")
    private Integer karafPort = 8104;

    @Option(names = "--host", description = "Karaf ssh host, not used when --no-dump\n" +
            "(default: `${DEFAULT-VALUE}`)")
    private String karafHost = "localhost";

    @Option(names = "--user", description = "Karaf ssh user, not used when --no-dump\n" +
            "(default: `${DEFAULT-VALUE}`)")
    private String karafUser = "tadmin";

    @Option(names = "--password", description = "Karaf ssh password, not used when --no-dump\n" +
            "(default: `${DEFAULT-VALUE}`)")
    private String karafPassword = "tadmin";

    // Passed straight to createTarGzip, which decides what counts as sensitive content.
    @Option(names = "--include-sensitive-info", description = "Include sensitive information such as keys, passwords, secrets\n" +
            "(default: `${DEFAULT-VALUE}`)")
    private Boolean includeSensitiveInfo = false;


    public ArchiverService() {
        // Sets the root log level to INFO before picocli parses options; LoggingMixin may change
        // it afterwards.
        Configurator.setRootLevel(Level.INFO);
    }

    @Option(names = {"-o", "--output"}, description = "Archive output path\n" +
            "(default: `./extract-$${CURRENT_TIME}.tar.gz`)")
    public void setOutput(Path output) {
        // Only the final name element is checked, so "out/extract.tar.gz" passes while
        // "extract.zip" is rejected as a usage error (exit code 2).
        if (!output.getFileName().toString().endsWith(".tar.gz")) {
            throw new ParameterException(spec.commandLine(), String.format("Invalid value '%s' for option '--output': file name must end with `.tar.gz`.", output));
        }
        // a bare file name has no parent and is resolved against the working directory
        if (output.getParent() != null && !output.getParent().toFile().exists()) {
            throw new ParameterException(spec.commandLine(), String.format("Path not found for value '%s' for option '--output': please make sure the parent directory exists.", output));
        }
        this.output = output;
    }

    @Override
    public Integer call() {
        try {
            // Without an existing home, every relative path built below would be meaningless, so
            // the run stops early with the usage exit code.
            if (!Files.exists(home)) {
                LOGGER.error("Remote Engine home path not found, {}", home);
                return 2;
            }

            LOGGER.info("Archiving essential files to {}...", output.toAbsolutePath());
            // These directories are handed to the archiver as whole folders; job execution logs
            // are added only unless --no-joblogs was given.
            List<Path> sourceFolders = new ArrayList<>();
            sourceFolders.add(Paths.get(home + "/etc"));
            sourceFolders.add(Paths.get(home + "/data/log"));
            sourceFolders.add(Paths.get(home + "/data/job"));
            sourceFolders.add(Paths.get(home + "/instances"));
            if (jobLogs) {
                sourceFolders.add(Paths.get(home + "/TalendJobServersFiles/jobexecutions/logs"));
            }

            List<Path> sourceFiles = new ArrayList<>();
            sourceFiles.add(Paths.get(home + "/karaf.pid"));
            sourceFiles.add(Paths.get(home + "/version.txt"));

            // Stays null unless createKarafDump returns; later steps use it to decide whether a
            // dump file must be deleted from home.
            String karafDumpName = null;
            // A dump failure is logged and the archive is still built without it, so an engine
            // that is not running still yields a partial archive.
            try {
                if (dump) {
                    karafDumpName = createKarafDump();
                    sourceFiles.add(Paths.get(home + "/" + karafDumpName));
                }
            } catch (JSchException e) {
                LOGGER.error("Error while creating karaf dump.\nCannot establish connection with the Remote Engine, please check that it is running.\nUse --port --host --user parameters to configure the ssh connection to the Remote Engine if necessary\n{}", e.getMessage());
            } catch (Exception e) {
                LOGGER.error("Error while creating karaf dump", e);
                karafDumpName = null;
            }

            // These paths are not archived; only a listing of each is stored as a CSV entry.
            List<Path> listPaths = new ArrayList<>();
            listPaths.add(Paths.get(home + "/lock"));
            listPaths.add(Paths.get(home + "/TalendJobServersFiles/archiveJobs"));
            listPaths.add(Paths.get(home + "/TalendJobServersFiles/repository"));
            listPaths.add(Paths.get(home + "/data/m2"));
            listPaths.add(Paths.get(home + "/etc/keystores"));

            // Maps an entry name to generated text content, which is written into the archive
            // beside the real files.
            Map<String, String> customInfo = new HashMap<>();
            LOGGER.info("Getting system information...");
            try {
                // System info failures are logged and the entry is simply left out.
                customInfo.put("system.txt", SystemInfoUtils.getSystemInfo());
            } catch (Exception e) {
                LOGGER.error("Unable to get system info", e);
            }

            LOGGER.info("Listing paths...");
            Map<String, String> listing = listPaths.stream()
                    .collect(Collectors.toMap(f -> home.relativize(f).toString().replaceAll("/", ".") + ".csv", f -> {
                        try {
                            // An unreadable path becomes a one-line text entry instead of aborting
                            // the whole listing stream.
                            return ArchiveUtils.listPath(f, home);
                        } catch (IOException e) {
                            LOGGER.error("Unable to visit: {}", f, e);
                            return "Unable to visit: " + home.relativize(f);
                        }
                    }));
            customInfo.putAll(listing);

            // Runs after the dump was created and trimmed, so the zip added to sourceFiles is
            // already in its final form.
            ArchiveUtils.createTarGzip(home, sourceFiles, sourceFolders, output, customInfo, includeSensitiveInfo);

            // The dump was written into the engine's home by the SSH command, so it is removed
            // once archived; a failed delete only logs a warning.
            if (karafDumpName != null) {
                File karafDumpPath = Paths.get(home + "/" + karafDumpName).toFile();
                if (karafDumpPath.exists()) {
                    try {
                        boolean deleted = karafDumpPath.delete();
                        if (!deleted) {
                            LOGGER.warn("Unable to delete: {}", karafDumpPath);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to delete: {}", karafDumpPath, e);
                    }
                } else {
                    LOGGER.warn("Unable to delete karaf dump, file not found: {}", karafDumpPath);
                }
            }

        } catch (Exception e) {
            LOGGER.error("Unexpected error", e);
            return 1;
        }
        LOGGER.info("Done !");
        // Canonical path resolves "./" and ".." for the user; if that lookup fails the absolute
        // path is printed instead.
        try {
            LOGGER.info("See {}", output.toFile().getCanonicalPath());
        } catch (IOException e) {
            LOGGER.info("See {}", output.toAbsolutePath());
        }
        return 0;
    }

    private String createKarafDump() throws Exception {
        LOGGER.info("Executing karaf dev:dump-create...");
        // Name the engine is told to write; the same name is read back from home and returned to
        // call() for archiving and cleanup.
        String dumpName = "dump-" + DATE_TIME_FORMATTER.format(Instant.now()) + ".zip";
        // Runs dev:dump-create on the engine's shell with the configured SSH settings and passes
        // the engine's public host key file from etc.
        SSHUtils.sshCommand(karafUser, karafPassword, karafHost, karafPort, "dev:dump-create " + dumpName,
                home.resolve("etc/host.key.pub"));

        File dumpPath = Paths.get(home + "/" + dumpName).toFile();
        // The zip is looked for directly under home; if it is absent the name is still returned,
        // and call() later logs that the file cannot be deleted.
        if (dumpPath.exists()) {
            if (!heapdump) {
                // Heap dumps are dropped from the zip unless --heapdump was given.
                ArchiveUtils.removeFromZip(dumpPath, "/heapdump.hprof");
            }
            // Log entries are always removed from the zip.
            ArchiveUtils.removeFromZip(dumpPath, "/log");
        } else {
            LOGGER.warn("Unable to remove files in zip, zip file not found: {}", dumpPath);
        }
        return dumpName;
    }
}
