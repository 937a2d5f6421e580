/*
 * Keeps the OSGi runner's files: it creates the execution folder and copies each artifact stream
 * into a per-task KAR file. It also scans that KAR zip for feature declarations and context
 * properties, saves and recovers deployment info through RecoveryUtil, and deletes or archives the
 * task folder. Every path is built from the execution folder plus the task execution id, so all
 * methods given the same id work on the same folder, and recoverDeploymentState reads back what
 * saveInfo wrote there.
 */
package org.talend.ipaas.rt.dsrunner.impl.osgi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.bean.osgi.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.bean.osgi.KarFeature;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerRecoverableException;
import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;
import org.talend.ipaas.rt.dsrunner.impl.RecoveryUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The OSGi runner's files: one folder per task execution under the execution folder, holding the
 * KAR as downloaded ({@code <artifactId>-<version>.kar}, so the runtime lists it under that name)
 * and the deployment metadata read back at recovery.
 */
public class ArtifactUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ArtifactUtil.class);

    private static final String KAR_SUFFIX = ".kar";

    /** A context of a route: {@code contexts/<name>.properties} in one of the KAR's bundles. */
    private static final Pattern CONTEXT_ENTRY = Pattern.compile("(?:^|/)contexts/([^/]+)\\.properties$");

    /**
     * The parent of every task folder; recovery scans it for saved deployment info.
     */
    private final File executionFolder;

    /**
     * Where finished task folders are moved; null means they are deleted instead.
     */
    private final File doneFolder;

    public ArtifactUtil(String executionFolder, String doneFolder) {
        this.executionFolder = new File(executionFolder);
        // Both null and "" leave doneFolder null, which switches deleteArtifact to plain deletion.
        this.doneFolder = doneFolder == null || doneFolder.isEmpty() ? null : new File(doneFolder);
    }

    public void createExecutionDir() throws IOException {
        // Creates missing parent folders too, and does not fail when the folder already exists.
        Files.createDirectories(executionFolder.toPath());
    }

    private File getTaskDirectory(String taskExecutionId) {
        return new File(executionFolder, taskExecutionId);
    }

    /**
     * Downloads the artifact of the task into its folder and returns the path of the KAR.
     */
    public String saveArtifact(String taskExecutionId, FlowDeployInfo artifact) throws DSRunnerException {
        // For example, artifact id "orders" with version "1.2" gives
        // <executionFolder>/<taskExecutionId>/orders-1.2.kar; copyInputStreamToFile creates the
        // task folder when it is missing.
        File kar = new File(getTaskDirectory(taskExecutionId), artifact.getArtifactId() + "-" + artifact.getVersion() + KAR_SUFFIX);
        try (InputStream in = artifact.getAsStream()) {
            FileUtils.copyInputStreamToFile(in, kar);
            return kar.getAbsolutePath();
        } catch (IOException e) {
            // The message names the artifact URL, not the id, and the error is raised as
            // recoverable.
            throw new DSRunnerRecoverableException("Can't download artifact {} due to: {}", artifact.getArtifactURL(), e.getMessage(), e);
        }
    }

    /**
     * Reads the features that the KAR's feature repositories declare, and the contexts that its
     * bundles carry.
     */
    public KarFeature parseKarFeature(String artifactFile) throws DSRunnerDefectiveException {
        List<FeatureInfo> features = new ArrayList<>();
        Map<String, Map<String, String>> contexts = new HashMap<>();
        // Only entries under repository/ are read: .xml files as feature repositories and .jar
        // files as bundles scanned for contexts. Any exception while reading, XML parse errors
        // included, becomes a DSRunnerDefectiveException.
        try (ZipFile kar = new ZipFile(artifactFile)) {
            for (Enumeration<? extends ZipEntry> entries = kar.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().startsWith("repository/")) {
                    continue;
                }
                if (entry.getName().endsWith(".xml")) {
                    try (InputStream in = kar.getInputStream(entry)) {
                        features.addAll(readFeatures(in));
                    }
                } else if (entry.getName().endsWith(".jar")) {
                    // The nested bundle is read as a stream without unpacking it; closing the
                    // ZipInputStream also closes the entry stream it wraps.
                    try (ZipInputStream bundle = new ZipInputStream(kar.getInputStream(entry))) {
                        readContexts(bundle, contexts);
                    }
                }
            }
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't read KAR {} due to: {}", artifactFile, e.getMessage(), e);
        }
        KarFeature karFeature = new KarFeature();
        karFeature.setFeatures(features);
        karFeature.setContexts(contexts);
        return karFeature;
    }

    private List<FeatureInfo> readFeatures(InputStream repository) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getLocalName to return the element names compared
        // below; without it those calls return null.
        factory.setNamespaceAware(true);
        // With this feature on, a repository that contains a DOCTYPE fails to parse, and the KAR
        // is reported as defective.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(repository).getDocumentElement();
        List<FeatureInfo> features = new ArrayList<>();
        // A root other than "features" yields an empty list rather than an error.
        if (!"features".equals(root.getLocalName())) {
            return features;
        }
        NodeList children = root.getChildNodes();
        // Only the root's direct children are visited; getAttribute returns "" for a missing
        // attribute, so a feature without a version is recorded as "0.0.0".
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && "feature".equals(node.getLocalName())) {
                Element feature = (Element) node;
                String version = feature.getAttribute("version");
                features.add(new FeatureInfo(feature.getAttribute("name"), version.isEmpty() ? "0.0.0" : version));
            }
        }
        return features;
    }

    private void readContexts(ZipInputStream bundle, Map<String, Map<String, String>> contexts) throws IOException {
        // For example, "OSGI-INF/contexts/Prod.properties" matches with context name "Prod", while
        // "contexts/a/b.properties" does not match, because the name may not contain a slash.
        for (ZipEntry entry = bundle.getNextEntry(); entry != null; entry = bundle.getNextEntry()) {
            Matcher m = CONTEXT_ENTRY.matcher(entry.getName());
            if (m.find()) {
                Properties properties = new Properties();
                // Properties reads until the current entry ends; the shield keeps the bundle
                // stream open, because it still has to be read for the next entries.
                properties.load(CloseShieldInputStream.wrap(bundle));
                // Contexts with the same name in several bundles are merged into one map, and a
                // later entry's value overwrites an earlier one with the same key.
                Map<String, String> context = contexts.computeIfAbsent(m.group(1), k -> new HashMap<>());
                properties.stringPropertyNames().forEach(key -> context.put(key, properties.getProperty(key)));
            }
        }
    }

    public void saveInfo(String taskExecutionId, DeploymentInfo info) {
        // Written into the task's folder, where recoverDeploymentState looks for it.
        RecoveryUtil.saveInfo(getTaskDirectory(taskExecutionId), info);
    }

    /**
     * Removes the task's folder, or moves it into the done folder when one is set.
     */
    public void deleteArtifact(String taskExecutionId) {
        File taskDirectory = getTaskDirectory(taskExecutionId);
        try {
            // Without a done folder, deleteDirectory returns quietly when the folder is missing.
            // With one, an older copy under the same id is removed first and the done folder is
            // created if needed; a missing task folder is left alone. Failures are only logged.
            if (doneFolder == null) {
                FileUtils.deleteDirectory(taskDirectory);
            } else if (taskDirectory.exists()) {
                FileUtils.deleteDirectory(new File(doneFolder, taskExecutionId));
                FileUtils.moveDirectoryToDirectory(taskDirectory, doneFolder, true);
            }
        } catch (IOException e) {
            LOG.warn("[ESB] Failed to remove the artifact of {}", taskExecutionId, e);
        }
    }

    /**
     * The name under which the runtime lists the installed KAR: its file name without extension.
     */
    public String getKarName(DeploymentInfo info) {
        // For example, ".../t1/orders-1.2.kar" gives "orders-1.2".
        return FilenameUtils.getBaseName(info.getArtifactFile());
    }

    /**
     * The configuration pid the route reads its context from: its artifact id.
     */
    public String getConfigName(DeploymentInfo info) {
        return info.getFlowDeployInfo().getArtifactId();
    }

    /**
     * The deployments saved in the execution folder, keyed by task execution id and marked as read
     * at start.
     */
    public Map<String, DeploymentInfo> recoverDeploymentState() {
        Map<String, DeploymentInfo> deployments = new HashMap<>();
        for (DeploymentInfo info : RecoveryUtil.recoverInfos(executionFolder, DeploymentInfo.class)) {
            // Marked as read at start, and keyed by the flow execution id stored inside the info,
            // not by the folder name.
            info.setFromInit(true);
            deployments.put(info.getFlowDeployInfo().getFlowExecutionId(), info);
        }
        return deployments;
    }
}
