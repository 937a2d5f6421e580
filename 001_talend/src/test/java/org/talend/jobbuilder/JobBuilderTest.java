/*
 * Runs the PomGenerator and ScriptExecutor goals end to end, each on a fresh copy of the test
 * workspace inside a per-test temporary folder, and checks what the command line left behind. The
 * run helper configures a goal from the built plugin descriptor and the given user properties,
 * then executes it. The assertions read the command log the command line writes under the
 * workspace's .metadata, the poms folder of each project, and the files an install puts into the
 * product folder. The plugin descriptor and the sibling product and p2director builds must exist
 * before these tests run.
 */
package org.talend.jobbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.commandline.stub.CommandLineStub;
import org.talend.jobbuilder.model.TalendProject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The goals run against the stand-ins on a workspace of three projects, A referencing B and B
 * referencing C; the stand-ins are the ones the reactor built before this module.
 */
class JobBuilderTest {

    /**
     * Relative path, so it resolves against the working directory of the test run, which must be
     * this module's folder.
     */
    private static final String PRODUCT = "../stubs/commandline/target/product";

    /**
     * Anchored at line start and used with find, so only logonProject lines count; a line starting
     * with logonProject -name "C" -user ... gives group 1 = C.
     */
    private static final Pattern LOGON = Pattern.compile("^logonProject -name \"(\\w+)\"");

    @TempDir
    Path tmp;

    @Test
    void generateAllPomsInServerMode() throws Exception {
        Path ws = workspace();
        // Read before the goal runs, so the final assert compares against the user's own content.
        String talendProject = Files.readString(ws.resolve("A/talend.project"));
        MavenSession session;
        // Port 0 picks a free port on the loopback address; that port goes to the goal as
        // commandlinePort, and closing the socket after the goal returns ends the serving thread's
        // listener.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> new CommandLineStub(ws.toFile()).serve(server)).start();
            session = run(new PomGenerator(), Map.of("workspace", ws.toString(), "generationType", "server", "commandlinePort",
                    String.valueOf(server.getLocalPort())));
        }
        assertEquals("true", session.getUserProperties().getProperty("talend.ci.generate.pom"));
        // Referenced projects are logged on first: C, which B references, then B, which A
        // references, then A.
        assertEquals(List.of("C", "B", "A"), logons(ws));
        assertPoms(ws, "A", "B", "C");
        // createProject rewrote talend.project; the goal puts the user's back
        assertEquals(talendProject, Files.readString(ws.resolve("A/talend.project")));
    }

    @Test
    void generateAllPomsInLocalMode() throws Exception {
        Path ws = workspace();
        // No generationType is given, so the default "local" runs the executable found under
        // PRODUCT.
        MavenSession session = run(new PomGenerator(), Map.of("workspace", ws.toString(), "product.path", PRODUCT));
        assertEquals("true", session.getUserProperties().getProperty("talend.ci.generate.pom"));
        assertEquals(List.of("C", "B", "A"), logons(ws));
        assertPoms(ws, "A", "B", "C");
    }

    @Test
    void executeScriptWrapsTheUserLinesForEachFilteredProject() throws Exception {
        Path ws = workspace();
        // Leading spaces, a trailing semicolon and blank lines; the expected script below shows
        // each is dropped before the line is wrapped.
        Path script = Files.writeString(tmp.resolve("script.txt"), "\n  regenerateAllPoms;\n\n");
        ScriptExecutor goal = new ScriptExecutor();
        run(goal, Map.of("workspace", ws.toString(), "scriptFile", script.toString(), "projectFilter", "B|C", "product.path",
                PRODUCT));
        String logonB = "logonProject -name \"B\" -user \"ci@localhost\" -reload";
        String logonC = logonB.replace("\"B\"", "\"C\"");
        // initLocal comes once, then each filtered project in turn gets its own logon with
        // -reload, the user's lines and a logoffProject; A is left out by the filter "B|C".
        assertEquals(List.of("initLocal", logonB, "regenerateAllPoms", "logoffProject", logonC, "regenerateAllPoms", "logoffProject"),
                Files.readAllLines(goal.scriptFile.toPath()));
        assertPoms(ws, "B", "C");
        assertFalse(Files.exists(ws.resolve("A/poms")));
    }

    @Test
    void executeRawScriptRunsTheLinesAsTheyAre() throws Exception {
        Path ws = workspace();
        // With executeRawScript the lines keep their own logon and user "me"; only semicolons and
        // the blank line are removed, and nothing is added around them.
        Path script = Files.writeString(tmp.resolve("script.txt"), "initLocal;\n\nlogonProject -name \"A\" -user \"me\";\nregenerateAllPoms\n");
        ScriptExecutor goal = new ScriptExecutor();
        run(goal, Map.of("workspace", ws.toString(), "scriptFile", script.toString(), "executeRawScript", "true", "product.path",
                PRODUCT));
        assertEquals(List.of("initLocal", "logonProject -name \"A\" -user \"me\"", "regenerateAllPoms"),
                Files.readAllLines(goal.scriptFile.toPath()));
        assertPoms(ws, "A");
    }

    @Test
    void installerInstallsFromALocalSiteWithLicenseAndPatch() throws Exception {
        Path site = tmp.resolve("site");
        Path patch = tmp.resolve("patch");
        FileUtils.copyDirectory(new File("src/test/resources/p2/site"), site.toFile());
        FileUtils.copyDirectory(new File("src/test/resources/p2/patch"), patch.toFile());
        // The p2director jar is placed in the site's plugins folder under a launcher jar file
        // name.
        FileUtils.copyFile(new File("../stubs/p2director/target/p2director.jar"),
                site.resolve("plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar").toFile());
        FileUtils.copyDirectory(new File(PRODUCT), site.resolve("binary/org.talend.studio.lite.ci.product_8.0.0").toFile());
        // Not created here, so every file the assertions find in it comes from the install.
        Path product = tmp.resolve("product");
        Path ws = workspace();
        Path script = Files.writeString(tmp.resolve("script.txt"), "initLocal\n");
        // Map.ofEntries because Map.of takes at most ten pairs and this map has thirteen;
        // p2Installer.path and product.path are the two that installPatchAndCar requires before
        // installing.
        run(new ScriptExecutor(), Map.ofEntries(Map.entry("workspace", ws.toString()), Map.entry("scriptFile", script.toString()),
                Map.entry("executeRawScript", "true"), Map.entry("product.path", product.toString()),
                Map.entry("p2Installer.path", tmp.resolve("installer").toString()),
                Map.entry("talend.studio.p2.base", site.toString()), Map.entry("patch.path", patch.toString()),
                Map.entry("license.path", "src/test/resources/p2/license"),
                Map.entry("components.nexus.url", "http://localhost:8081/nexus"), Map.entry("components.nexus.repository", "releases"),
                Map.entry("components.nexus.repository.snapshot", "snapshots"), Map.entry("components.nexus.user", "ci"),
                Map.entry("components.nexus.pass", "secret")));

        assertTrue(Files.exists(product.resolve("plugins/org.example.ci_8.0.1.jar")), "plugin of the patched feature");
        assertTrue(Files.exists(product.resolve("features/org.talend.lite.branding.feature_8.0.0/feature.xml")));
        assertEquals(Files.readString(Path.of("src/test/resources/p2/license")), Files.readString(product.resolve("license")));
        Properties eclipseProduct = load(product.resolve(".eclipseproduct"));
        // Expects 8.0.1, not the 8.0.0 in the binary folder's name.
        assertEquals("8.0.1", eclipseProduct.getProperty("version"));
        assertEquals("org.talend.studio.lite.ci.product", eclipseProduct.getProperty("id"));
        Properties config = load(product.resolve("configuration/config.ini"));
        // User properties given to the goal end up in config.ini alongside eclipse.product.
        assertEquals("http://localhost:8081/nexus", config.getProperty("components.nexus.url"));
        assertEquals("snapshots", config.getProperty("components.nexus.repository.snapshot"));
        assertEquals("org.talend.studio.lite.ci.product", config.getProperty("eclipse.product"));
        // the installed command line ran the script
        assertEquals(List.of("initLocal -> OK"), Files.readAllLines(ws.resolve(".metadata/commands.log")));
    }

    @Test
    void projectsAreOrderedByTheLongestChainOfReferencesToThem() throws Exception {
        Path ws = workspace();
        // D references A (so D, A, B, C) and also C directly; X is no project of the workspace
        Files.createDirectories(ws.resolve("D/.settings"));
        // An empty talend.project is enough, since the workspace scan only checks that the file
        // exists.
        Files.writeString(ws.resolve("D/talend.project"), "");
        Files.writeString(ws.resolve("D/.settings/reference_projects.settings"),
                "{\"reference_projects\":[{\"project\":\"A\"},{\"project\":\"C\"},{\"project\":\"X\"}]}");
        // Has no talend.project, so it must not become a project.
        Files.createDirectories(ws.resolve("notes"));
        PomGenerator goal = new PomGenerator();
        // Sets the workspace directly and calls only initializeProjectList, so no command line
        // runs.
        goal.commandlineWorkspace = ws.toString();
        goal.initializeProjectList();
        // C is reached by the chain D, A, B, C, so it comes first even though D also references it
        // directly; D, which nothing references, comes last, and X is ignored.
        assertEquals(List.of("C", "B", "A", "D"), goal.talendProjectList.stream().map(TalendProject::getName).collect(Collectors.toList()));
    }

    private Path workspace() throws Exception {
        Path ws = tmp.resolve("workspace");
        FileUtils.copyDirectory(new File("src/test/resources/workspace"), ws.toFile());
        return ws;
    }

    private static List<String> logons(Path ws) throws Exception {
        // Returns the project names in the order the command line logged them on.
        return Files.readAllLines(ws.resolve(".metadata/commands.log")).stream().map(LOGON::matcher).filter(Matcher::find)
                .map(m -> m.group(1)).collect(Collectors.toList());
    }

    private static void assertPoms(Path ws, String... projects) {
        for (String project : projects) {
            assertTrue(Files.isRegularFile(ws.resolve(project).resolve("poms/pom.xml")), "poms of " + project);
        }
    }

    private static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file.toFile())) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Configures the goal as Maven does from the plugin descriptor that the build generated: each
     * parameter takes the user property its expression names, else its default value, and
     * ${session} is the session; then runs the goal.
     */
    private static MavenSession run(AbstractMojo goal, Map<String, String> userProperties) throws Exception {
        DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
        request.getUserProperties().putAll(userProperties);
        // Null container and repository session, so a goal can use only the request and its
        // properties.
        MavenSession session = new MavenSession(null, null, request, new DefaultMavenExecutionResult());
        // Requires the descriptor that the plugin build generates into target/classes, so the
        // tests need a prior build of the main classes.
        NodeList mojos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("target/classes/META-INF/maven/plugin.xml")).getElementsByTagName("mojo");
        for (int i = 0; i < mojos.getLength(); i++) {
            Element mojo = (Element) mojos.item(i);
            // Skips descriptors of other goals by comparing each implementation class name with
            // the goal's class.
            if (!mojo.getElementsByTagName("implementation").item(0).getTextContent().equals(goal.getClass().getName())) {
                continue;
            }
            Node parameter = mojo.getElementsByTagName("configuration").item(0).getFirstChild();
            for (; parameter != null; parameter = parameter.getNextSibling()) {
                // Whitespace text nodes between the parameter elements are skipped.
                if (!(parameter instanceof Element)) {
                    continue;
                }
                Element p = (Element) parameter;
                String expression = p.getTextContent().trim();
                // An expression such as ${generationType} becomes the key generationType through
                // substring(2, length - 1); a parameter with empty text gets no user value.
                String value = expression.isEmpty() ? null : userProperties.get(expression.substring(2, expression.length() - 1));
                // A missing user property falls back to the default-value attribute, which is how
                // session receives "${session}".
                value = value == null && p.hasAttribute("default-value") ? p.getAttribute("default-value") : value;
                if (value != null) {
                    Field field = field(goal.getClass(), p.getTagName());
                    field.setAccessible(true);
                    // Converts by the field's type: commandlinePort "54321" becomes the int 54321,
                    // "true" becomes a boolean for boolean fields, and anything else stays a
                    // String.
                    field.set(goal, "${session}".equals(value) ? session
                            : field.getType() == int.class ? Integer.valueOf(value)
                                    : field.getType() == boolean.class ? Boolean.valueOf(value) : value);
                }
            }
        }
        goal.execute();
        // Returned so tests can read the user properties the goal set, such as
        // talend.ci.generate.pom.
        return session;
    }

    /**
     * Looks in the class and then in each superclass, so parameters declared in JobBuilder are
     * found for its subclasses.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            return type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return field(type.getSuperclass(), name);
        }
    }
}
