/*
 * Copies the built runtime container into a folder and moves its SSH, RMI and log ports to free
 * ones. It then starts Karaf as a daemon and blocks until its Karaf MBeans answer over JMX. jmxUrl
 * is what EsbEngine connects to, and kars, installedKars and config read the container's state
 * through MBean proxies on the same connection. A container whose JMX never comes up is started a
 * second time before the constructor gives up. close drops the connection and stops the process.
 */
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

    private final Path home;

    private Process karaf;

    private JMXConnector jmx;

    RuntimeContainer(Path dir, int logCollectorPort) throws Exception {
        home = dir.resolve("runtime");
        // The copy uses the system cp with a path relative to the working folder; waitFor makes
        // sure the files are there before they are edited.
        new ProcessBuilder("cp", "-r", "../runtime/target/runtime", home.toString()).inheritIO().start().waitFor();
        // These container ports are separate from the engine's: ssh, RMI registry, then RMI
        // server.
        int[] ports = EsbEngine.freePorts(3);
        // Each replace needs the exact default text in the file; if it is absent the file is left
        // unchanged.
        replace(home.resolve("etc/org.apache.karaf.shell.cfg"), "sshPort = 8102", "sshPort = " + ports[0]);
        replace(home.resolve("etc/org.apache.karaf.management.cfg"), "rmiRegistryPort = 1098", "rmiRegistryPort = " + ports[1]);
        replace(home.resolve("etc/org.apache.karaf.management.cfg"), "rmiServerPort = 44443", "rmiServerPort = " + ports[2]);
        replace(home.resolve("etc/org.ops4j.pax.logging.cfg"), "port = 8056", "port = " + logCollectorPort);
        karaf = start();
        // The RMI server port is ports[2] and the registry port is ports[1], matching the edited
        // management settings.
        jmxUrl = "service:jmx:rmi://127.0.0.1:" + ports[2] + "/jndi/rmi://127.0.0.1:" + ports[1] + "/karaf-trun";

        long deadline = System.currentTimeMillis() + 60_000;
        boolean restarted = false;
        while (true) {
            try {
                jmx = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl),
                        Map.of(JMXConnector.CREDENTIALS, new String[] { "tesb", "tesb" }));
                // Listing KARs shows the Karaf MBeans are registered, not merely that the
                // connector is open.
                kars().getKars();
                return;
            } catch (Exception notYet) {
                jmx = null;
                // The first time the deadline passes with Karaf still alive, the container is
                // stopped and started once more with a new 60 s deadline. A second timeout, or a
                // dead process, ends the wait, so the worst case is about two minutes.
                if (System.currentTimeMillis() > deadline && !restarted && karaf.isAlive()) {
                    // Karaf restarts its JMX server while it boots, and the new one may find the port not
                    // yet freed ("Port already in use"): a second start of the same container boots once
                    stop();
                    karaf = start();
                    deadline = System.currentTimeMillis() + 60_000;
                    restarted = true;
                } else if (System.currentTimeMillis() > deadline || !karaf.isAlive()) {
                    // Stops the process before throwing, so a failed start leaves no container
                    // running.
                    close();
                    throw new IllegalStateException("The runtime container did not start: " + home.resolve("console.log"), notYet);
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Output of every start is appended to console.log, so after a second start it holds both
     * attempts.
     */
    private Process start() throws Exception {
        return new ProcessBuilder(home.resolve("bin/karaf").toString(), "daemon").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("console.log").toFile())).start();
    }

    private static void replace(Path file, String from, String to) throws Exception {
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    private <T> T mbean(String type, Class<T> mbeanInterface) throws Exception {
        // Karaf's MBeans are named by type under the instance name trun.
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
        // The null for an absent pid is how the tests check that a pid was removed.
        return config.getConfigs().contains(pid) ? config.listProperties(pid) : null;
    }

    @Override
    public void close() throws Exception {
        if (jmx != null) {
            jmx.close();
        }
        stop();
    }

    /**
     * Asks the process to end and waits up to 60 s before killing it.
     */
    private void stop() throws Exception {
        karaf.destroy();
        if (!karaf.waitFor(60, TimeUnit.SECONDS)) {
            karaf.destroyForcibly();
        }
    }
}
