// Stand-in for the studio command line, a host program that is not rebuilt here. It carries out the
// commands it knows on a workspace folder (initLocal, createProject, logonProject, logoffProject,
// regenerateAllPoms) and logs each one, with its answer, in <workspace>/.metadata/commands.log.
// Server mode:  commandline -data <workspace> [-port 8000] [-idle 300]
//   takes one command a line on 127.0.0.1 and answers "OK" or "ERROR <reason>"; it stops by itself
//   when no client has connected for the idle seconds.
// Local mode:   commandline -data <workspace> -script <file> -log <file> -status <file>
//   runs the script's lines, stops at the first error, appends to the log file and writes RUNNING,
//   then SUCCESS or FAILED, to the status file.
package org.talend.commandline.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CommandLineStub {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final File workspace;

    private File runLog;

    private boolean initialized;

    private File project;

    public CommandLineStub(File workspace) {
        this.workspace = workspace.getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = options(List.of(args));
        CommandLineStub stub = new CommandLineStub(new File(options.getOrDefault("-data", ".")));
        if (options.containsKey("-script")) {
            boolean done = stub.runScript(new File(options.get("-script")), new File(options.get("-log")),
                    new File(options.get("-status")));
            System.exit(done ? 0 : 1);
        }
        int port = Integer.parseInt(options.getOrDefault("-port", "8000"));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(Integer.parseInt(options.getOrDefault("-idle", "300")) * 1000);
            System.out.println("Command line stand-in on " + server.getLocalSocketAddress() + ", workspace " + stub.workspace);
            stub.serve(server);
        }
    }

    /** Serves one client after the other until the server socket times out or is closed. */
    public void serve(ServerSocket server) {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            try (socket;
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                String line;
                while ((line = in.readLine()) != null) {
                    out.println(execute(line));
                }
            } catch (IOException e) {
                log("connection lost: " + e);
            }
        }
    }

    public boolean runScript(File script, File log, File status) throws IOException {
        runLog = log;
        Files.writeString(status.toPath(), "RUNNING");
        for (String line : Files.readAllLines(script.toPath())) {
            if (!line.isBlank() && execute(line).startsWith("ERROR")) {
                Files.writeString(status.toPath(), "FAILED");
                return false;
            }
        }
        Files.writeString(status.toPath(), "SUCCESS");
        return true;
    }

    public synchronized String execute(String line) {
        String answer;
        try {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(line);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            run(words.get(0), options(words.subList(1, words.size())));
            answer = "OK";
        } catch (Exception e) {
            answer = "ERROR " + e.getMessage();
        }
        log(line.trim() + " -> " + answer);
        return answer;
    }

    private void run(String command, Map<String, String> options) throws IOException {
        if (!command.equals("initLocal") && !initialized) {
            throw new IllegalStateException("workspace not initialized, run initLocal first");
        }
        switch (command) {
        case "initLocal":
            Files.createDirectories(workspace.toPath().resolve(".metadata"));
            initialized = true;
            project = null;
            break;
        case "createProject":
            File folder = new File(workspace, required(options, "-name"));
            folder.mkdirs();
            Files.writeString(new File(folder, "talend.project").toPath(),
                    String.format("<project name=\"%s\" description=\"%s\" language=\"%s\" author=\"%s\"/>%n",
                            options.get("-name"), options.get("-description"), options.get("-language"),
                            options.get("-author")));
            break;
        case "logonProject":
            required(options, "-user");
            File logon = new File(workspace, required(options, "-name"));
            if (!new File(logon, "talend.project").isFile()) {
                throw new IllegalArgumentException("no project " + logon.getName() + " in " + workspace);
            }
            project = logon;
            break;
        case "logoffProject":
            project = null;
            break;
        case "regenerateAllPoms":
            if (project == null) {
                throw new IllegalStateException("no project logged on");
            }
            writePoms(options.get("-filter"));
            break;
        default:
            throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** Writes poms/pom.xml of the project with one module a job (process/*.item) that the filter matches. */
    private void writePoms(String filter) throws IOException {
        File[] items = new File(project, "process").listFiles((dir, name) -> name.endsWith(".item"));
        List<String> jobs = new ArrayList<>();
        for (File item : items == null ? new File[0] : items) {
            String job = item.getName().replaceFirst("\\.item$", "");
            if (filter == null || job.matches(filter)) {
                jobs.add(job);
                writePom(new File(project, "poms/jobs/process/" + job + "/pom.xml"), job, "jar", "");
            }
        }
        String modules = jobs.stream().map(job -> "<module>jobs/process/" + job + "</module>")
                .collect(Collectors.joining("", "<modules>", "</modules>"));
        writePom(new File(project, "poms/pom.xml"), project.getName(), "pom", modules);
    }

    private void writePom(File pom, String artifactId, String packaging, String body) throws IOException {
        pom.getParentFile().mkdirs();
        Files.writeString(pom.toPath(), String.format("<project><modelVersion>4.0.0</modelVersion><groupId>workspace.%s</groupId>"
                + "<artifactId>%s</artifactId><version>1.0.0</version><packaging>%s</packaging>%s</project>%n",
                project.getName().toLowerCase(), artifactId, packaging, body));
    }

    private void log(String message) {
        try {
            File commandsLog = new File(workspace, ".metadata/commands.log");
            commandsLog.getParentFile().mkdirs();
            Files.writeString(commandsLog.toPath(), message + System.lineSeparator(), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            if (runLog != null) {
                Files.writeString(runLog.toPath(), message + System.lineSeparator(), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } else {
                System.out.println(message);
            }
        } catch (IOException e) {
            System.err.println("Cannot log " + message + ": " + e);
        }
    }

    private static String required(Map<String, String> options, String name) {
        String value = options.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing option " + name);
        }
        return value;
    }

    /** "-name value" pairs; an option that no value follows is "true". */
    private static Map<String, String> options(List<String> words) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).startsWith("-")) {
                boolean valued = i + 1 < words.size() && !words.get(i + 1).startsWith("-");
                options.put(words.get(i), valued ? words.get(++i) : "true");
            }
        }
        return options;
    }
}
