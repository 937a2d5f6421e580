/*
 * Writes a per-execution log4j configuration file to the temp directory from one of two classpath
 * templates: log4j 1.x properties or log4j 2 XML. Both templates are read once at class
 * initialisation, with the server host already filled in as the loopback address. Each
 * buildLog4jConfig call then fills in the port, execution id and level and returns the new file's
 * path.
 */
package org.talend.ipaas.rt.jobserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;

/**
 * Log4j config file builder utility.
 * Supports both log4j 1.x and 2.x.
 *
 */
public final class Log4jConfigBuilder {

    private static final String CONFIG_TEMPLATE_LOG4J = createTemplate("templates/log4j.properties");
    private static final String CONFIG_TEMPLATE_LOG4J_2 = createTemplate("templates/log4j2.xml");

    /**
     * On POSIX file systems the temp file is created with owner read/write plus group and others
     * read. Elsewhere no attributes are passed, because createTempFile throws on unsupported ones.
     */
    private static final FileAttribute<?>[] FILE_ATTRIBUTES =
            FileSystems.getDefault().supportedFileAttributeViews().contains("posix") ?
                    new FileAttribute[]{PosixFilePermissions.asFileAttribute(EnumSet.of(PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ))}
                    : new FileAttribute[0];

    private Log4jConfigBuilder() {
    }

    public static Path buildLog4jConfig(boolean v2, int logServerPort, String executionId, String jobLogLevel) throws IOException {
        String log4jConfigFileSuffix = v2 ? "_log4j2.xml" : "_log4j.properties";
        // For example, executionId "abc" with v2 gives a name of the form abc_<random
        // part>_log4j2.xml.
        Path log4jConfigFile = Files.createTempFile(executionId + "_", log4jConfigFileSuffix, FILE_ATTRIBUTES);
        String log4jConfigTemplate = v2 ? CONFIG_TEMPLATE_LOG4J_2 : CONFIG_TEMPLATE_LOG4J;
        String result = log4jConfigTemplate.replace("${serverPort}", Integer.toString(logServerPort))
                .replace("${executionId}", executionId)
                .replace("${jobLogLevel}", jobLogLevel);
        // String.getBytes encodes with the platform default charset.
        Files.write(log4jConfigFile, result.getBytes());
        return log4jConfigFile;
    }

    private static String createTemplate(String location) {
        try (InputStream tmplStrm = Log4jConfigBuilder.class.getClassLoader().getResourceAsStream(location)) {
            byte[] buf = new byte[tmplStrm.available()];
            tmplStrm.read(buf);
            return new String(buf).replace("${serverHost}", InetAddress.getLoopbackAddress().getHostAddress());
        } catch (IOException e) {
            // This runs from static field initialisers, so the wrapped exception makes loading the
            // class fail.
            throw new IllegalArgumentException(e);
        }
    }

}
