/*
 * Maven goal "executeScript" runs a user-supplied commandline script file against the workspace,
 * always in local mode. In raw mode the user's lines are written out unchanged. Otherwise the goal
 * scans the workspace for projects and wraps the user's lines in an init command, then a logon and
 * logoff around them for each project that matches projectFilter. The generated temporary file
 * goes into scriptFile, and initLogAndStatusFile and waitForScriptRun then run it.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.commandline.client.command.LogonProjectCommand;
import org.talend.jobbuilder.model.TalendProject;

@Mojo(name = "executeScript", requiresProject = false)
public class ScriptExecutor extends JobBuilder {

    @Parameter(required = false, property = "workspace")
    private String workSpace;

    @Parameter(required = true, property = "scriptFile")
    private String userScriptFile;

    @Parameter(required = false, property = "executeRawScript", defaultValue = "false")
    private boolean executeRawScript;

    @Parameter(required = false, property = "projectFilter")
    protected String projectFilter;

    /**
     * Set from userScriptFile in execute and read by loadCommandScript, so execute must run first.
     */
    private File cmdFile;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (StringUtils.isEmpty(workSpace)) {
            workSpace = new File("").getAbsolutePath();
        }

        commandlineWorkspace = workSpace;

        getLog().info("commandlineWorkspace: " + new File(commandlineWorkspace).getAbsolutePath());

        cmdFile = new File(userScriptFile);
        // A missing path or a directory is rejected before any commandline setup happens.
        if (!cmdFile.exists() || !cmdFile.isFile()) {
            MojoExecutionException e = new MojoExecutionException("script file can not be found: " + cmdFile);
            getLog().error(e);
            throw e;
        }

        getLog().info("userScriptFile: " + cmdFile.getAbsolutePath());
        getLog().info("projectFilter: " + projectFilter);
        getLog().info("executeRawScript: " + executeRawScript);
        getLog().info("*****************************************************");

        // Raw mode skips the project scan, because generateScriptFile does not read
        // talendProjectList in that mode.
        if (!executeRawScript) {
            initializeProjectList();
        }
        try {
            setConfigToCommandline();
        } catch (IOException e) {
            throw new MojoFailureException("Set ci-setting info failed.", e);
        }

        installPatchAndCar();

        // Forced to "local" after installation, whatever value was configured, because this goal
        // only runs scripts locally.
        generationType = "local";

        executeByLocalCommandline();

    }

    /**
     * The order matters: generateScriptFile assigns scriptFile, and only after that are the log
     * and status files set up and the script run.
     */
    private void executeByLocalCommandline() throws MojoExecutionException, MojoFailureException {
        prepareLocalExcution();

        getLog().info("");
        getLog().info("*****************************************************");
        getLog().info("Preparing to execute script");
        generateScriptFile();
        getLog().info("Commandline script generated");

        getLog().info("Executing script...");
        initLogAndStatusFile();
        waitForScriptRun();

        getLog().info("Script execution finished.");

        getLog().info("*****************************************************");
    }

    /**
     * Reads the script in the platform default charset, trims every line, drops blank lines and
     * strips one trailing semicolon. For example "  cmd a;  " becomes "cmd a", and "cmd b;;"
     * becomes "cmd b;".
     */
    protected List<String> loadCommandScript() throws MojoFailureException {
        List<String> cmds = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(cmdFile))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                    }

                    cmds.add(line);
                }
            }

            getLog().info("loadCommandScript, loaded user command script file: " + userScriptFile);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to load user command script file", e);
        }

        return cmds;
    }

    protected void generateScriptFile() throws MojoFailureException {
        getLog().info("Generating commandline script...");
        List<String> userCmdLines = loadCommandScript();

        try {
            // The file is created in the default temporary directory and stored in scriptFile
            // before its content is written.
            scriptFile = File.createTempFile("script_command_", ".txt");
            StringBuilder cmds = new StringBuilder();

            // generate content
            if (executeRawScript) {

                // Raw mode copies the user lines verbatim, with no init, logon or logoff added.
                for (String cmdLine : userCmdLines) {
                    cmds.append(cmdLine).append(LINE);
                }

            } else {
                cmds.append(new InitLocalCommand().writeToString()).append(LINE);

                List<TalendProject> targetProjects = new ArrayList<>();
                // An empty or null filter selects every scanned project.
                if (StringUtils.isEmpty(projectFilter)) {
                    targetProjects.addAll(talendProjectList);
                } else {
                    // matches() needs the whole name to match, so "job.*" selects "jobA" but not
                    // "myjob". An invalid pattern throws here and is wrapped in the
                    // MojoFailureException below.
                    Pattern p = Pattern.compile(projectFilter);
                    for (TalendProject project : talendProjectList) {
                        if (p.matcher(project.getName()).matches()) {
                            targetProjects.add(project);
                        }
                    }
                }

                // The user lines are repeated for each selected project. With 2 projects and 3
                // user lines the script has 1 + 2×(1+3+1) = 11 lines. If no project matches, only
                // the init line is written.
                for (TalendProject project : targetProjects) {
                    IJavaCommand logonCmd = new LogonProjectCommand(project.getName(), commandlineUser, null, true);
                    IJavaCommand logoffCmd = new LogoffProjectCommand();

                    cmds.append(logonCmd.writeToString()).append(LINE);

                    for (String cmdLine : userCmdLines) {
                        cmds.append(cmdLine).append(LINE);
                    }

                    cmds.append(logoffCmd.writeToString()).append(LINE);
                }
            }

            // write to file
            try (FileWriter writer = new FileWriter(scriptFile)) {
                writer.write(cmds.toString());
            }

            getLog().info("generateScriptFile, generated new script file: " + scriptFile);
            // The full script text is logged so that the commands which actually ran can be seen
            // in the build output.
            getLog().info("generateScriptFile, commands: " + LINE + cmds.toString());
        } catch (Exception e) {
            // Any failure, including I/O errors and bad filter patterns, ends the goal as a
            // MojoFailureException.
            throw new MojoFailureException("Failed to generate script command file.", e);
        }

    }
}
