/*
 * Maven goal "generateAllPoms" scans a workspace folder for Talend projects and asks the Talend
 * commandline to regenerate every project's poms. execute first resolves the workspace, then
 * builds talendProjectList, then pushes the settings to the commandline and installs the patch, in
 * that order. talendProjectList is ordered so that each project comes after all the projects it
 * references, and both execution paths walk it in that order. The server path sends each command
 * to a running commandline and checks it at once. The local path collects the same logon,
 * regenerate and logoff sequence into a list and hands it to generateScriptAndRun.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.CreateProjectCommand;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.commandline.client.command.LogonProjectCommand;
import org.talend.commandline.client.command.extension.RegenerateAllPomsCommand;
import org.talend.jobbuilder.model.TalendProject;
import org.talend.utils.json.JSONArray;
import org.talend.utils.json.JSONObject;

@Mojo(name = "generateAllPoms", requiresProject = false)
public class PomGenerator extends JobBuilder {
    @Parameter(required = false, property = "itemFilter")
    protected String itemFilter;

    @Parameter(required = false, property = "workspace")
    protected String workSpace;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Set before any other step, so the flag is already in the session's user properties for
        // everything that runs later in this build.
        session.getUserProperties().setProperty("talend.ci.generate.pom", Boolean.TRUE.toString());

        // Empty and null both become null, so RegenerateAllPomsCommand gets null rather than ""
        // when no filter is given.
        if (StringUtils.isEmpty(itemFilter)) {
            itemFilter = null;
        }

        // new File("") resolves against the JVM working directory, so running the goal from /ci/ws
        // scans /ci/ws.
        if (StringUtils.isEmpty(workSpace)) {
            workSpace = new File("").getAbsolutePath();
        }

        commandlineWorkspace = workSpace;

        getLog().info("commandlineWorkspace: " + new File(commandlineWorkspace).getAbsolutePath());

        getLog().info("*****************************************************");
        // The project list must exist before the commandline is configured, because both execution
        // paths below iterate talendProjectList.
        initializeProjectList();
        try {
            setConfigToCommandline();
        } catch (IOException e) {
            throw new MojoFailureException("Set ci-setting info failed.", e);
        }

        installPatchAndCar();

        // generationType is matched exactly, so any value other than "server" or "local" ends the
        // goal after installation with no pom generation.
        if (generationType.equals("server")) {
            executeByServerCommandline();
        } else if (generationType.equals("local")) {
            executeByLocalCommandline();
        }

    }

    /**
     * Builds talendProjectList from the direct subdirectories of commandlineWorkspace, keyed by
     * project name so a later folder with the same name replaces an earlier one.
     */
    @Override
    protected void initializeProjectList() throws MojoExecutionException {
        getLog().info("List projects from:" + commandlineWorkspace);
        Map<String, TalendProject> projectMap = new HashMap<>();

        File workspace = new File(commandlineWorkspace);
        if (workspace == null || !workspace.exists()) {
            throw new MojoExecutionException("Invalid or not existing workspace directory");
        } else {
            // A subdirectory counts as a project only if it holds a regular file named
            // talend.project; every other folder is logged and skipped.
            Stream.of(workspace.listFiles(File::isDirectory)).forEach((File file) -> {
                File talendProjectFile = new File(file, "talend.project");
                if (talendProjectFile.isFile() && talendProjectFile.exists()) {
                    TalendProject project = new TalendProject(file, null);
                    projectMap.put(project.getName(), project);

                    // find project references
                    File refSettingsFile = file.toPath().resolve(".settings").resolve("reference_projects.settings")
                            .toFile();
                    // The references file is optional, and an empty file is skipped. The expected
                    // shape is {"reference_projects":[{"project":"NAME"},...]}, and each NAME is
                    // added to the project's references.
                    if (refSettingsFile.exists()) {
                        try {
                            String jsonStr = new String(Files.readAllBytes(refSettingsFile.toPath()));
                            if (!jsonStr.isEmpty()) {
                                JSONObject obj = new JSONObject(jsonStr);
                                JSONArray refProjects = obj.getJSONArray("reference_projects");
                                for (int i = 0; i < refProjects.length(); i++) {
                                    project.getReferences().add(refProjects.getJSONObject(i).getString("project"));
                                }
                            }
                        } catch (Exception e1) {
                            // A read or parse failure is only logged; the project stays in the map
                            // with whatever references were added before the failure.
                            getLog().error("Failed to read " + refSettingsFile.getAbsolutePath());
                        }
                    }
                    getLog().info("  Found project:" + file.getName());
                } else {
                    getLog().info("  Not valid folder (no talend project) in:" + file.getName());
                }
            });

            // find level for every project, bigger level is runned firstly
            projectMap.values().forEach((project) -> findReferencedLevel(project, projectMap, 0));

            // sort by level in order
            talendProjectList = projectMap.values().stream().sorted((p1, p2) -> p2.getLevel() - p1.getLevel())
                    .collect(Collectors.toList());

            // An empty list only logs a warning, so the goal carries on and generates nothing.
            if (talendProjectList.isEmpty()) {
                RuntimeException e = new RuntimeException("No valid talend projects");
                getLog().warn(e);
            } else {
                getLog().info("");
                getLog().info("Generate Order:");
                getLog().info("");
                talendProjectList.forEach((p) -> getLog().info("  |--" + p.getName()));
            }
        }

    }

    /**
     * Example: A references B, and B references C. Walking from A sets A=0, B=1 and C=2, and the
     * descending sort gives C, B, A. Projects with equal levels have no defined order, because
     * they come from HashMap values.
     */
    private void findReferencedLevel(TalendProject project, Map<String, TalendProject> projectMap, int count) {
        // A project keeps the deepest level that any path reaches it with, so it is generated before
        // every project that references it. A reference cycle recurses without end.
        project.setLevel(Math.max(project.getLevel(), count));
        // Names not found in projectMap, such as projects outside this workspace, are ignored and
        // do not raise any level.
        project.getReferences().stream().filter((p) -> projectMap.containsKey(p)).forEach((p) -> {
            findReferencedLevel(projectMap.get(p), projectMap, count + 1);
        });
    }

    /**
     * Uses one connection for two phases: first it creates every detected project in the
     * commandline workspace, then it logs on, regenerates and logs off each project in turn.
     */
    private void executeByServerCommandline() throws MojoExecutionException, MojoFailureException {
        // init client
        CommandLineJavaClient client = new CommandLineJavaClient(commandlineHost, commandlinePort);
        try {
            client.connect();
        } catch (Exception e) {
            throw new MojoFailureException("Can't connect to Commandline server : " + client.getHostname()
                    + " with port: " + client.getPort(), e);
        }

        // init workspace
        addCommandAndCheck(client, new InitLocalCommand());

        // create project
        getLog().info("");
        getLog().info("Creating the detected projects for Commandline workspace.");
        // The project files are backed up before creation and restored in the finally block, so
        // they are put back whether or not a create command throws.
        Map<File, File> backupFilesMap = backupProjectFile();
        try {
            for (TalendProject project : talendProjectList) {
                addCommandAndCheck(client,
                        new CreateProjectCommand(project.getName(), "from CI Builder", "java", commandlineUser));
                getLog().info("  Created project (base on existing folder): " + project.getName());
            }
            // Only one logoff is sent after all the creations, which ends the last project session
            // before the per-project logons below.
            addCommandAndCheck(client, new LogoffProjectCommand());
        } finally {
            restoreProjectFile(backupFilesMap);
        }

        // generate poms
        getLog().info("");
        getLog().info("*****************************************************");
        getLog().info("Starting to regenerateAllPoms");

        // Iterates in talendProjectList order, so referenced projects have their poms regenerated
        // before the projects that use them.
        for (TalendProject project : talendProjectList) {
            getLog().info(" Logon project");
            addCommandAndCheck(client, new LogonProjectCommand(project.getName(), commandlineUser, null, true));

            getLog().info("regenerateAllPoms...");
            RegenerateAllPomsCommand cmd = new RegenerateAllPomsCommand(itemFilter);
            addCommandAndCheck(client, cmd);
            getLog().info("cmd" + cmd + " finished successfully");

            getLog().info("Logoff project");
            addCommandAndCheck(client, new LogoffProjectCommand());
        }

        getLog().info("");
        getLog().info("Finished to generate all of poms");
        getLog().info("*****************************************************");

        try {
            client.disconnect();
        } catch (IOException e) {
            // A failed disconnect is only logged, because every pom has already been generated by
            // this point.
            getLog().error(e);
        }
    }

    /**
     * Does the same work as the server path but without creating projects. It builds the whole
     * command list first and then runs it as one script.
     */
    private void executeByLocalCommandline() throws MojoExecutionException, MojoFailureException {
        prepareLocalExcution();

        List<IJavaCommand> commands = new ArrayList<>();
        getLog().info("");
        getLog().info("*****************************************************");
        getLog().info("Starting to regenerateAllPoms");

        getLog().info("Generating commandline script...");

        // init workspace
        commands.add(new InitLocalCommand());

        // Each project adds three commands after the single init, so two projects give 1 + 2×3 = 7
        // commands.
        for (TalendProject project : talendProjectList) {

            commands.add(new LogonProjectCommand(project.getName(), commandlineUser, null, true));

            RegenerateAllPomsCommand cmd = new RegenerateAllPomsCommand(itemFilter);
            commands.add(cmd);

            commands.add(new LogoffProjectCommand());

            getLog().info("added command: " + cmd);
        }

        getLog().info("Commandline script generated");

        getLog().info("Executing script...");

        generateScriptAndRun(commands);

        getLog().info("Script execution finished.");

        getLog().info("Successfully regenerateAllPoms");
        getLog().info("*****************************************************");
    }

}
