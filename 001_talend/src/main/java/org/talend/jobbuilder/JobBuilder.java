package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.ci.installer.P2Installer;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.TalendProject;

/**
 * Base of the goals that drive the studio command line on a workspace of projects, either through a
 * running command line server ("server") or by running the installed command line on a script
 * ("local").
 */
public abstract class JobBuilder extends AbstractMojo implements Constants {

    protected static final String LINE = System.lineSeparator();

    /** The executable of a command line installation, in its product folder. */
    private static final String EXECUTABLE = "commandline";

    /** Where the command line's embedded Maven reads its settings, in the workspace. */
    private static final String M2E_PREFS = ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.m2e.core.prefs";

    /** The files of a project folder that creating a project over the folder rewrites. */
    private static final String[] PROJECT_FILES = { FILE_TALEND_PROJECT, FILE_PROJECT, FILE_CLASSPATH, FILE_RECYCLE_BIN_INDEX,
            FILE_SETTINGS_FOLDER };

    @Parameter(defaultValue = "${session}", readonly = true, required = true)
    protected MavenSession session;

    /** "server": a running command line server takes the commands; "local": the installed one runs them as a script. */
    @Parameter(property = "generationType", defaultValue = "local")
    protected String generationType;

    @Parameter(property = "commandlineHost", defaultValue = "localhost")
    protected String commandlineHost;

    @Parameter(property = "commandlinePort", defaultValue = "8000")
    protected int commandlinePort;

    @Parameter(property = "commandlineUser", defaultValue = "ci@localhost")
    protected String commandlineUser;

    /** The command line installation: P2Installer installs into it, local mode runs its executable. */
    @Parameter(property = "product.path")
    protected String productPath;

    /**
     * This field is not injected as a parameter. It must be set before initializeProjectList or
     * any run, because every workspace path is resolved from it.
     */
    protected String commandlineWorkspace;

    /**
     * After initializeProjectList this list is in folder path order. Backups and restores follow
     * the same order.
     */
    protected List<TalendProject> talendProjectList = new ArrayList<>();

    /**
     * This is the script of the last local run. It stays on disk after the run, with its .log and
     * .status files beside it.
     */
    protected File scriptFile;

    private File executable;

    private File logFile;

    private File statusFile;

    /** The project folders of the workspace (those holding a talend.project), by name. */
    protected void initializeProjectList() throws MojoExecutionException {
        // listFiles keeps only entries holding a talend.project file, so other folders of the
        // workspace are skipped. It returns null when the workspace is missing or not a directory.
        File[] folders = new File(commandlineWorkspace).listFiles(f -> new File(f, FILE_TALEND_PROJECT).isFile());
        if (folders == null) {
            throw new MojoExecutionException("Invalid or not existing workspace directory");
        }
        // Sorting by path makes the order independent of the unspecified listFiles order. A null
        // name makes each project take its folder's name. References and level start empty and 0.
        talendProjectList = Stream.of(folders).sorted().map(f -> new TalendProject(f, null)).collect(Collectors.toList());
        talendProjectList.forEach(p -> getLog().info("  Found project:" + p.getName()));
    }

    /**
     * Hands the Maven settings of this build to the command line, whose embedded Maven reads them from
     * the workspace preferences.
     */
    protected void setConfigToCommandline() throws IOException {
        MavenExecutionRequest request = session.getRequest();
        File prefsFile = new File(commandlineWorkspace, M2E_PREFS);
        Properties prefs = new Properties();
        // Without an existing prefs file the properties start empty. Otherwise the keys not set
        // below keep their values.
        if (prefsFile.isFile()) {
            try (Reader reader = new FileReader(prefsFile)) {
                prefs.load(reader);
            }
        }
        // A settings file is written only when the request names one, so an earlier value in the
        // prefs survives otherwise.
        if (request.getUserSettingsFile() != null) {
            prefs.setProperty("eclipse.m2.userSettingsFile", request.getUserSettingsFile().getAbsolutePath());
        }
        if (request.getGlobalSettingsFile() != null) {
            prefs.setProperty("eclipse.m2.globalSettingsFile", request.getGlobalSettingsFile().getAbsolutePath());
        }
        // Offline is always written, overriding any earlier value.
        prefs.setProperty("eclipse.m2.offline", String.valueOf(request.isOffline()));
        // A fresh workspace may not have the settings folders yet.
        prefsFile.getParentFile().mkdirs();
        // store rewrites the whole file, including the keys loaded above.
        try (Writer writer = new FileWriter(prefsFile)) {
            prefs.store(writer, "Maven settings of the CI build");
        }
    }

    /**
     * Installs the command line into product.path from the p2 site talend.studio.p2.base, with the
     * patches of talend.studio.p2.update and patch.path (comma-separated zips or update sites); the
     * other settings are the session properties that P2Installer reads. Without a site, nothing is
     * installed.
     */
    protected void installPatchAndCar() throws MojoExecutionException, MojoFailureException {
        Properties properties = session.getUserProperties();
        // A missing or empty site skips the install entirely, so product.path and p2Installer.path
        // are not checked then.
        if (StringUtils.isEmpty(properties.getProperty(PARAM_P2_ORIGIN))) {
            getLog().info("No " + PARAM_P2_ORIGIN + " given: the installed command line is used");
            return;
        }
        if (productPath == null || properties.getProperty("p2Installer.path") == null) {
            throw new MojoExecutionException("Installing needs -Dproduct.path=... and -Dp2Installer.path=...");
        }
        Map<String, Object> sessionProperties = new HashMap<>();
        // All user properties are passed on as strings. The puts below replace some of them with
        // typed values.
        properties.forEach((key, value) -> sessionProperties.put((String) key, value));
        sessionProperties.put("product.path", productPath);
        // This is null when patch.path is unset. Adjacent commas yield no empty entry: "a.zip,,b"
        // gives ["a.zip", "b"].
        sessionProperties.put("patch.path", StringUtils.split(properties.getProperty("patch.path"), ','));
        // Unset or any text other than "true", in any case, gives false.
        sessionProperties.put("forceUpdate", Boolean.parseBoolean(properties.getProperty("forceUpdate")));
        sessionProperties.put(INSTALLER_CLEAN_PROP, Boolean.parseBoolean(properties.getProperty(INSTALLER_CLEAN_PROP)));
        sessionProperties.put("maven.logger", getLog());
        new P2Installer(sessionProperties).installCommandline();
    }

    protected void prepareLocalExcution() throws MojoExecutionException {
        // Without product.path the executable is looked up in the current working directory.
        executable = new File(StringUtils.defaultString(productPath, "."), EXECUTABLE).getAbsoluteFile();
        if (!executable.isFile()) {
            throw new MojoExecutionException("No command line at " + executable + ", please specify -Dproduct.path=...");
        }
        // This sets the execute permission so the process can be started even when the file lacks
        // it.
        executable.setExecutable(true);
    }

    /** Writes the commands to a new script file, then runs it. */
    protected void generateScriptAndRun(List<IJavaCommand> commands) throws MojoExecutionException, MojoFailureException {
        // Every command ends with a line separator, the last one too: two commands give "a" + LINE
        // + "b" + LINE. An empty list gives just LINE.
        String script = commands.stream().map(IJavaCommand::writeToString).collect(Collectors.joining(LINE, "", LINE));
        try {
            // Each run gets a new file name in the temp folder, so earlier scripts are never
            // overwritten.
            scriptFile = File.createTempFile("script_command_", ".txt");
            Files.writeString(scriptFile.toPath(), script);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to write the script file", e);
        }
        getLog().info("generateScriptAndRun, commands: " + LINE + script);
        // The log file must exist before waitForScriptRun opens it for reading.
        initLogAndStatusFile();
        waitForScriptRun();
    }

    /** Empty log and status files beside the script, for the command line to fill. */
    protected void initLogAndStatusFile() throws MojoExecutionException {
        // The names follow the script's: script_command_123.txt gives script_command_123.txt.log
        // and script_command_123.txt.status.
        logFile = new File(scriptFile.getPath() + ".log");
        statusFile = new File(scriptFile.getPath() + ".status");
        try {
            // The status stays empty unless the command line writes one, and an empty status fails
            // the run.
            Files.writeString(logFile.toPath(), "");
            Files.writeString(statusFile.toPath(), "");
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to create " + logFile + " and " + statusFile, e);
        }
    }

    /** Runs the command line on the script, shows its log as it grows, and checks its final status. */
    protected void waitForScriptRun() throws MojoExecutionException, MojoFailureException {
        // inheritIO sends the child's output to this process's console. The log file is read
        // separately.
        ProcessBuilder builder = new ProcessBuilder(executable.getPath(), "-data", new File(commandlineWorkspace).getAbsolutePath(),
                "-script", scriptFile.getAbsolutePath(), "-log", logFile.getAbsolutePath(), "-status",
                statusFile.getAbsolutePath()).inheritIO();
        String status;
        // The reader is opened on the empty log before the process starts, so it reads everything
        // the command line appends.
        try (BufferedReader log = Files.newBufferedReader(logFile.toPath())) {
            Process process = builder.start();
            boolean running = true;
            while (running) {
                // running is computed before draining the log. The round after the process exits
                // therefore still reads the last lines.
                running = !process.waitFor(1, TimeUnit.SECONDS);
                for (String line = log.readLine(); line != null; line = log.readLine()) {
                    getLog().info("  " + line);
                }
            }
            // The process exit code is not used; the status file alone decides the outcome.
            status = Files.readString(statusFile.toPath()).trim();
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to run " + executable, e);
        } catch (InterruptedException e) {
            // This restores the interrupt flag for the callers.
            Thread.currentThread().interrupt();
            throw new MojoExecutionException("Interrupted while running " + executable, e);
        }
        // Anything but exactly SUCCESS after trimming, including an empty status, fails the build.
        if (!"SUCCESS".equals(status)) {
            throw new MojoFailureException("Script " + scriptFile + " ended with status '" + status + "', see " + logFile);
        }
    }

    /**
     * In server mode each command is sent on its own, and its answer must be exactly "OK".
     */
    protected void addCommandAndCheck(CommandLineJavaClient client, IJavaCommand command) throws MojoExecutionException {
        String answer;
        try {
            answer = client.addCommand(command);
        } catch (IOException e) {
            throw new MojoExecutionException("Command " + command.writeToString() + " failed", e);
        }
        getLog().info("  " + command.writeToString() + " -> " + answer);
        if (!"OK".equals(answer)) {
            throw new MojoExecutionException("Command " + command.writeToString() + " failed: " + answer);
        }
    }

    /** Copies the project files that creating the projects rewrites; returns each file with its copy. */
    protected Map<File, File> backupProjectFile() throws MojoExecutionException {
        // Insertion order is project order, then PROJECT_FILES order, and restoreProjectFile
        // replays it in that order.
        Map<File, File> backups = new LinkedHashMap<>();
        try {
            // Each call makes a new temp folder with one sub-folder per project name.
            File backupFolder = Files.createTempDirectory("project_backup_").toFile();
            for (TalendProject project : talendProjectList) {
                for (String name : PROJECT_FILES) {
                    File file = new File(project.getLocation(), name);
                    File backup = new File(new File(backupFolder, project.getName()), name);
                    // Folders are copied whole. Missing entries are left out of the map, so
                    // restoring leaves alone anything created there later.
                    if (file.isDirectory()) {
                        FileUtils.copyDirectory(file, backup);
                    } else if (file.isFile()) {
                        FileUtils.copyFile(file, backup);
                    } else {
                        continue;
                    }
                    backups.put(file, backup);
                }
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to back up the project files", e);
        }
        return backups;
    }

    /**
     * Each backed-up path is deleted before its copy is put back. Files added inside a backed-up
     * folder since the backup are therefore removed.
     */
    protected void restoreProjectFile(Map<File, File> backups) throws MojoExecutionException {
        try {
            for (Map.Entry<File, File> entry : backups.entrySet()) {
                // deleteQuietly neither throws on a missing path nor on a failed delete.
                FileUtils.deleteQuietly(entry.getKey());
                if (entry.getValue().isDirectory()) {
                    FileUtils.copyDirectory(entry.getValue(), entry.getKey());
                } else {
                    FileUtils.copyFile(entry.getValue(), entry.getKey());
                }
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to restore the project files", e);
        }
    }
}
