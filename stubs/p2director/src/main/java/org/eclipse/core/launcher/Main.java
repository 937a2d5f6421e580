// Stand-in for the Equinox launcher running the p2 director application, a host program that is not
// rebuilt here. It takes the director's arguments (-application org.eclipse.equinox.p2.director
// -installIU a,b -repository file:/site/,file:/patch/ -destination <folder> -profile <name>
// -p2.os <os> -p2.ws <ws>), logs them, and installs each unit from local repositories laid out as
// folders: a feature group <id>.feature.group is features/<id>_<version>/ with its feature.xml, whose
// <plugin id version> entries are plugins/<id>_<version>.jar; any other unit is plugins/<id>_<version>.jar
// and/or root files in binary/<id>_<version>/, copied to the destination itself. The highest version
// found in all repositories wins. Then it writes the destination's configuration/config.ini.
package org.eclipse.core.launcher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Main {

    private static final String FEATURE_GROUP = ".feature.group";

    public static void main(String[] args) throws Exception {
        System.out.println("p2 director: " + String.join(" ", args));
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            boolean valued = i + 1 < args.length && !args[i + 1].startsWith("-");
            options.put(args[i], valued ? args[++i] : "true");
        }
        if (!"org.eclipse.equinox.p2.director".equals(options.get("-application"))) {
            fail("unknown application " + options.get("-application"));
        }
        List<Path> repositories = new ArrayList<>();
        // Unlike the real director, which reads each repository's p2 metadata, this stub finds
        // units only by file and folder names under features, plugins and binary, and ignores any
        // metadata files.
        for (String uri : options.get("-repository").split(",")) {
            repositories.add(Path.of(URI.create(uri)));
        }
        Path destination = Path.of(options.get("-destination"));
        Map<Path, Path> copies = new LinkedHashMap<>();
        String product = null;
        for (String unit : options.get("-installIU").split(",")) {
            boolean feature = unit.endsWith(FEATURE_GROUP);
            String id = feature ? unit.substring(0, unit.length() - FEATURE_GROUP.length()) : unit;
            Path artifact = latest(repositories, feature ? "features" : "plugins", id);
            Path root = feature ? null : latest(repositories, "binary", id);
            if (artifact == null && root == null) {
                fail("Cannot find installable unit " + unit + " in " + repositories);
            }
            if (artifact != null) {
                copies.put(artifact, destination.resolve(artifact.getParent().getFileName()).resolve(artifact.getFileName()));
            }
            if (feature) {
                // Only the feature's plugin entries are installed. Included features and required
                // units are not resolved, whereas the real director installs everything the
                // requested units depend on.
                NodeList plugins = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(artifact.resolve("feature.xml").toFile()).getElementsByTagName("plugin");
                for (int i = 0; i < plugins.getLength(); i++) {
                    Element plugin = (Element) plugins.item(i);
                    String jar = plugin.getAttribute("id") + "_" + plugin.getAttribute("version") + ".jar";
                    Path source = repositories.stream().map(r -> r.resolve("plugins").resolve(jar)).filter(Files::exists)
                            .findFirst().orElse(null);
                    if (source == null) {
                        fail("Cannot find plugin " + jar + " of " + unit);
                    }
                    copies.put(source, destination.resolve("plugins").resolve(jar));
                }
            } else if (root != null) {
                product = product == null ? id : product;
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).forEach(f -> copies.put(f, destination.resolve(root.relativize(f).toString())));
                }
            }
        }
        for (Map.Entry<Path, Path> copy : copies.entrySet()) {
            copy(copy.getKey(), copy.getValue());
            System.out.println("Installed " + destination.relativize(copy.getValue()));
        }
        // Only these keys are written. No touchpoint actions run and no simple configurator bundle
        // list is produced, unlike a real install.
        Properties config = new Properties();
        if (product != null) {
            config.setProperty("eclipse.product", product);
        }
        config.setProperty("eclipse.p2.profile", options.getOrDefault("-profile", "profile"));
        config.setProperty("osgi.os", options.getOrDefault("-p2.os", ""));
        config.setProperty("osgi.ws", options.getOrDefault("-p2.ws", ""));
        Path configIni = destination.resolve("configuration/config.ini");
        Files.createDirectories(configIni.getParent());
        try (OutputStream out = Files.newOutputStream(configIni)) {
            config.store(out, "Written by the p2 director stand-in");
        }
        System.out.println("Operation completed");
    }

    /** The entry <id>_<version> of the highest version in the repositories' folder, or null. */
    private static Path latest(List<Path> repositories, String folder, String id) throws IOException {
        List<Path> found = new ArrayList<>();
        for (Path repository : repositories) {
            File[] entries = repository.resolve(folder).toFile().listFiles((dir, name) -> name.startsWith(id + "_"));
            for (File entry : entries == null ? new File[0] : entries) {
                found.add(entry.toPath());
            }
        }
        return found.stream().max(Comparator.comparing(p -> version(p, id), Main::compareVersions)).orElse(null);
    }

    private static String version(Path entry, String id) {
        return entry.getFileName().toString().substring(id.length() + 1).replaceFirst("\\.jar$", "");
    }

    private static int compareVersions(String v1, String v2) {
        String[] p1 = v1.split("[._-]");
        String[] p2 = v2.split("[._-]");
        for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
            int c = p1[i].matches("\\d+") && p2[i].matches("\\d+") ? Long.compare(Long.parseLong(p1[i]), Long.parseLong(p2[i]))
                    : p1[i].compareTo(p2[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(p1.length, p2.length);
    }

    private static void copy(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    copy(file, target.resolve(source.relativize(file).toString()));
                }
            }
            return;
        }
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void fail(String message) {
        System.err.println("[ERROR] " + message);
        System.exit(1);
    }
}
