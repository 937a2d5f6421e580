package org.talend.ipaas.rt.dsrunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.karaf.config.core.ConfigMBean;
import org.apache.karaf.kar.KarsMBean;

/**
 * A throwaway copy of the runtime container (runtime/target/runtime, a plain Apache Karaf) on free
 * ports of 127.0.0.1, sending its log lines to the given port; stopped by close.
 */
final class RuntimeContainer implements AutoCloseable {

    final String jmxUrl;

    private final Process karaf;

    private JMXConnector jmx;

    RuntimeContainer(Path dir, int logCollectorPort) throws Exception {
        Path home = dir.resolve("runtime");
        new ProcessBuilder("cp", "-r", "../runtime/target/runtime", home.toString()).inheritIO().start().waitFor();
        int[] ports = EsbEngine.freePorts(3);
        replace(home.resolve("etc/org.apache.karaf.shell.cfg"), "sshPort = 8102", "sshPort = " + ports[0]);
        replace(home.resolve("etc/org.apache.karaf.management.cfg"), "rmiRegistryPort = 1098", "rmiRegistryPort = " + ports[1]);
        replace(home.resolve("etc/org.apache.karaf.management.cfg"), "rmiServerPort = 44443", "rmiServerPort = " + ports[2]);
        replace(home.resolve("etc/org.ops4j.pax.logging.cfg"), "port = 8056", "port = " + logCollectorPort);
        karaf = new ProcessBuilder(home.resolve("bin/karaf").toString(), "daemon").redirectErrorStream(true)
                .redirectOutput(home.resolve("console.log").toFile()).start();
        jmxUrl = "service:jmx:rmi://127.0.0.1:" + ports[2] + "/jndi/rmi://127.0.0.1:" + ports[1] + "/karaf-trun";

        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                jmx = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl),
                        Map.of(JMXConnector.CREDENTIALS, new String[] { "tesb", "tesb" }));
                kars().getKars();
                return;
            } catch (Exception notYet) {
                jmx = null;
                if (System.currentTimeMillis() > deadline || !karaf.isAlive()) {
                    close();
                    throw new IllegalStateException("The runtime container did not start: " + home.resolve("console.log"), notYet);
                }
                Thread.sleep(1000);
            }
        }
    }

    private static void replace(Path file, String from, String to) throws Exception {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private <T> T mbean(String type, Class<T> mbeanInterface) throws Exception {
        return JMX.newMBeanProxy(jmx.getMBeanServerConnection(), new ObjectName("org.apache.karaf:type=" + type + ",name=trun"), mbeanInterface);
    }

    KarsMBean kars() throws Exception {
        return mbean("kar", KarsMBean.class);
    }

    List<String> installedKars() throws Exception {
        return kars().getKars();
    }

    /** The properties of a configuration pid, or null when there is none. */
    Map<String, String> config(String pid) throws Exception {
        ConfigMBean config = mbean("config", ConfigMBean.class);
        return config.getConfigs().contains(pid) ? config.listProperties(pid) : null;
    }

    @Override
    public void close() throws Exception {
        if (jmx != null) {
            jmx.close();
        }
        karaf.destroy();
        if (!karaf.waitFor(60, TimeUnit.SECONDS)) {
            karaf.destroyForcibly();
        }
    }
}
