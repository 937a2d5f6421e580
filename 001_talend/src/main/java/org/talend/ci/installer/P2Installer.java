/*
 * Installs a command-line product by running the Eclipse p2 director in a separate JVM.
 * installCommandline runs a fixed sequence: optionally empty the product folder, fill the helper
 * installer's plugins and config.ini, fetch the license and read the top feature from it, run the
 * director against the base site plus patch sites, write component Nexus settings into the
 * installed config.ini, then write .eclipseproduct. Patch sources are resolved lazily, once, into
 * preparedPatchPathMap, which later steps share. Most steps are skipped when their output file
 * exists, unless forceUpdate is set. Every download or copy goes through transferFile.
 */
package org.talend.ci.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.talend.ci.util.Utils;
import org.talend.commons.model.TalendObject;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.json.JSONObject;
import org.talend.utils.io.FilesUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class P2Installer {

    /**
     * Folder of the helper p2 installer: it receives the fetched plugins and config.ini and is the
     * working directory of the director process.
     */
    private String p2InstallerPath;

    /**
     * Install destination; the license, the patches folder and .eclipseproduct are also placed
     * here.
     */
    private String productPath;

    /**
     * Base update site, given as an http(s) URL or a local folder; the constructor derives
     * isRemoteUpdatesite from its prefix.
     */
    private String p2Origin;

    private String licensePath;

    /**
     * Extra patch source, placed ahead of the patchPath entries when patches are prepared.
     */
    private String p2Update;

    private String licenseUser;

    private String licensePassword;

    private String patchUser;

    private String patchPassword;

    /**
     * Further patch sources; each may be a remote site, a remote zip, a local folder or a local
     * zip.
     */
    private String[] patchPath;

    /**
     * Null until preparePatches runs, then maps a product.version to its repository path. Only
     * site or folder sources are entered; zip sources are copied into the patches folder instead.
     */
    private Map<String, String> preparedPatchPathMap;

    private String compNexusUrl;

    private String compNexusRepository;

    private String compNexusSnapshotRepository;

    private String compNexusUser;

    private String compNexusPassword;

    /**
     * When true, steps download and write again even if their marker file already exists.
     */
    private boolean forceUpdate;

    private boolean isRemoteUpdatesite;

    /**
     * Reset before each director run; the ERROR StreamGobbler appends the child's stderr lines to
     * it.
     */
    private StringBuilder errorFlow;

    private EPlatform platform;

    private Log mvnLogger;

    private boolean installerClean;

    /**
     * Set from the license by resolveInstallingTopFeature, which must run before getInstallableIUs
     * and isTalendProduct read it.
     */
    private String installingTopFeature;

    /**
     * Installable unit that is always installed; it also becomes the id written into
     * .eclipseproduct.
     */
    private static final String PROD_LITE_CI = "org.talend.studio.lite.ci.product";

    private static final String FEAT_BRANDING = "org.talend.lite.branding.feature.feature.group";

    /**
     * When the top feature equals this id or the bigdata one below, the branding feature is left
     * out of the install list.
     */
    private static final String FEAT_OEM_JETL = "org.talend.rcp.branding.jetl.feature";

    private static final String FEAT_OEM_JETL_BIGDATA = "org.talend.rcp.branding.jetl.bigdata.feature";

    @SuppressWarnings("unchecked")
    public P2Installer(Map<String, Object> sessionProperties) {
        this.productPath = (String) sessionProperties.get("product.path");
        this.p2InstallerPath = (String) sessionProperties.get("p2Installer.path");
        this.p2Origin = (String) sessionProperties.get("talend.studio.p2.base");
        this.p2Update = (String) sessionProperties.get("talend.studio.p2.update");
        this.patchPath = (String[]) sessionProperties.get("patch.path");
        this.patchUser = (String) sessionProperties.get("patch.remote.user");
        this.patchPassword = (String) sessionProperties.get("patch.remote.password");
        this.forceUpdate = (Boolean) sessionProperties.get("forceUpdate");
        this.licensePath = (String) sessionProperties.get("license.path");
        this.licenseUser = (String) sessionProperties.get("license.remote.user");
        this.licensePassword = (String) sessionProperties.get("license.remote.password");
        this.mvnLogger = (Log) sessionProperties.get("maven.logger");

        this.compNexusUrl = (String) sessionProperties.get("components.nexus.url");
        this.compNexusRepository = (String) sessionProperties.get("components.nexus.repository");
        this.compNexusSnapshotRepository = (String) sessionProperties.get("components.nexus.repository.snapshot");
        this.compNexusUser = (String) sessionProperties.get("components.nexus.user");
        this.compNexusPassword = (String) sessionProperties.get("components.nexus.pass");

        this.installerClean = (Boolean) sessionProperties.get("installer.clean");
        this.platform = EPlatform.getPlatformInfo((String) sessionProperties.get("target.os"));

        preparedPatchPathMap = null;

        if (this.p2Origin != null && this.p2Origin.toLowerCase().startsWith("http")) {
            this.isRemoteUpdatesite = true;
        } else {
            this.isRemoteUpdatesite = false;
        }
    }

    /**
     * The order is required: the license must be read before the top feature, the top feature
     * before the director builds its IU list, and the director creates the product config.ini that
     * the Nexus step edits.
     */
    public void installCommandline() throws MojoExecutionException, MojoFailureException {
        try {
            mvnLogger.info("");
            mvnLogger.info("--------< P2Installer start >--------");
            // step 1. clean installation
            cleanInstallation();

            // step 2. init p2 plugins
            initP2Plugins();

            // step 3. copy license
            File license = copyLicenseFile();

            // step 4. get top feature from license.
            resolveInstallingTopFeature(license);

            // step 5. Install to produce p2 bundle cache
            resolveFromUpdateSite();

            // step 6. components nexus url
            setupComponentNexusProperties();

            // step 7. create eclipse product file
            resolveEclipseProductFile();

            mvnLogger.info("--------< P2Installer end >----------");
        } catch (Exception e) {
            // Mojo exceptions pass through unchanged so Maven reports them as thrown; any other
            // exception is wrapped as a failure.
            if (e instanceof MojoFailureException) {
                throw (MojoFailureException) e;
            } else if (e instanceof MojoExecutionException) {
                throw (MojoExecutionException) e;
            }
            throw new MojoFailureException("P2 Install failed: ", e);
        }
    }

    /**
     * A null license, which copyLicenseFile returns when no license path is set, fails here.
     * Example: default.product.type "datafabric" selects products["top.feature.datafabric"], and
     * that object's "feature" value becomes the top feature.
     */
    private void resolveInstallingTopFeature(File licenseFile) throws Exception {
        if (licenseFile == null || !licenseFile.exists()) {
            throw new MojoFailureException("License is not found, please specify license: -Dlicense.path=...");
        }
        TalendObject license = new TalendObject(licenseFile);
        JSONObject products = license.getProperties().getJSONObject("products");
        String defaultProductType = products.getString("default.product.type");
        // defaultProductType=standard -> top.feature.standard
        // defaultProductType=datafabric -> top.feature.datafabric
        JSONObject topFeatJson = products.getJSONObject("top.feature." + defaultProductType);
        this.installingTopFeature = topFeatJson.getString("feature");

        if (StringUtils.isBlank(installingTopFeature)) {
            throw new MojoFailureException("Can't find installing feature from license");
        }
    }

    /**
     * Works only when forced or when the file is missing; an existing file returns early and is
     * left untouched. The file is copied from the root of the base site and then rewritten with a
     * fixed name and id.
     */
    private void resolveEclipseProductFile() throws Exception {
        File targetFile = new File(productPath).toPath().resolve(".eclipseproduct").toFile();
        if (forceUpdate || !targetFile.exists()) {
            mvnLogger.info("Resolve .eclipseproduct file...");
            Object source;
            if (isRemoteUpdatesite) {
                source = new StringBuilder().append(StringUtils.stripEnd(p2Origin, "/")).append("/").append(".eclipseproduct")
                        .toString();
            } else {
                source = new File(p2Origin).toPath().resolve(".eclipseproduct").toString();
            }
            transferFile(source, targetFile);
        } else {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(targetFile)) {
            properties.load(in);
        }
        properties.setProperty("name", "Talend Commandline");
        properties.setProperty("id", PROD_LITE_CI);
        try {
            // This call may prepare the patches here for the first time if resolveFromUpdateSite
            // was skipped. Failures in patch handling are only logged, so the file is still
            // written without a patch version.
            Collection<String> patches = getPreparedPatchesMap().values();
            if (patches != null && !patches.isEmpty()) {
                String latestVersion = getLatestPatchVersion();
                if (StringUtils.isBlank(latestVersion)) {
                    mvnLogger.error(new Exception("No patch version defination found in patch"));
                } else {
                    properties.setProperty("version", latestVersion);
                }
            }
        } catch (Exception e1) {
            mvnLogger.error(e1);
        }
        try (OutputStream out = new FileOutputStream(targetFile)) {
            properties.store(out, "");
        }
    }

    /**
     * Replaces the cached content.jar under the product's metadata updates folder with the one
     * from the repository of the highest patch version. When no patch is in the map, the path
     * stays null and nothing is copied.
     */
    private void updateP2Cache() throws MojoFailureException {
        // update the cached content.jar from the latest patch update site.
        String path = null;
        try {
            String latestPathVersion = getLatestPatchVersion();
            if (latestPathVersion != null) {
                path = getPreparedPatchesMap().get(latestPathVersion);
            }
        } catch (Exception e) {
            throw new MojoFailureException("Failed to prepare patches", e);
        }
        if (path != null) {
            String contentJar = new StringBuilder().append(StringUtils.stripEnd(path, "/")).append("/").append("content.jar")
                    .toString();
            File targetFile = new File(productPath, "configuration/talend/studioLite/metadata/updates/content.jar");
            if (targetFile.exists()) {
                targetFile.delete();
            }
            transferFile(contentJar, targetFile);
        }

    }

    /**
     * Sorts the version keys in descending order with String.compareTo, so the comparison goes
     * character by character: "7.3.1" ranks above "7.10.0". Returns null when the map is empty.
     */
    private String getLatestPatchVersion() throws Exception {
        Optional<String> optional = getPreparedPatchesMap().keySet().stream().sorted((v1, v2) -> v2.compareTo(v1)).findFirst();
        if (optional.isPresent()) {
            return optional.get();
        }
        return null;
    }

    /**
     * Returns null when no license path is configured. An existing license is reused unless
     * forceUpdate is set, in which case it is deleted and fetched again.
     */
    private File copyLicenseFile() throws Exception {
        if (licensePath == null) {
            return null;
        }
        File target = new File(productPath).toPath().resolve("license").toFile();
        if (target.exists()) {
            if (!forceUpdate) {
                return target;
            } else {
                target.delete();
            }
        }
        if (licenseUser != null && licensePassword != null) {
            // Installs a JVM-wide default authenticator before the download, so the credentials
            // also apply to later HTTP requests.
            setupCredential(licenseUser, licensePassword);
        }
        mvnLogger.info("Resolve license...");
        transferFile(licensePath, target);
        return target;
    }

    /**
     * The installer's config.ini is copied last, so its presence marks a completed setup, and any
     * earlier interrupted run is redone. Bundles listed in the classpath bundles.info are fetched
     * from the base site's plugins folder.
     */
    private void initP2Plugins() throws Exception {
        File configIniFile = new File(StringUtils.stripEnd(p2InstallerPath, "/") + "/configuration/config.ini");
        if (!forceUpdate && configIniFile.exists()) {
            return;
        }

        mvnLogger.info("Init P2Installer plugins...");
        URL bundlesInfoURL = P2Installer.class.getClassLoader().getResource("p2installer/bundles.info");
        File bundleInfoFile = new File(
                StringUtils.stripEnd(p2InstallerPath, "/") + "/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        // The listing is first copied into the installer's simpleconfigurator folder and then read
        // back from that copy.
        transferFile(bundlesInfoURL, bundleInfoFile);

        // LinkedHashSet keeps the file order and drops entries that BundleInfo equality treats as
        // duplicates.
        Set<BundleInfo> bundleList = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(bundleInfoFile))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                BundleInfo bundleInfo = new BundleInfo(line);
                bundleList.add(bundleInfo);
            }
        }

        mvnLogger.info("Get P2Installer plugins from updatesite...");
        String targetFolder = StringUtils.stripEnd(p2InstallerPath, "/") + "/plugins";
        if (isRemoteUpdatesite) {
            String sourcePath = StringUtils.stripEnd(p2Origin, "/") + "/plugins/";
            for (BundleInfo bundleInfo : bundleList) {
                // Each jar is named id_version.jar, matching the usual layout of an update site's
                // plugins folder.
                String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath + bundleName;
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                transferFile(source, targetFile);
            }
        } else {
            File sourcePath = new File(p2Origin).toPath().resolve("plugins").toFile();
            for (BundleInfo bundleInfo : bundleList) {
                String bundleName = bundleInfo.getBundleId() + "_" + bundleInfo.getBundleVersion() + ".jar";
                String source = sourcePath.toPath().resolve(bundleName).toString();
                File targetFile = new File(targetFolder).toPath().resolve(bundleName).toFile();
                transferFile(source, targetFile);
            }
        }

        mvnLogger.info("Synchronize P2Installer configration files...");
        URL configURL = P2Installer.class.getClassLoader().getResource("p2installer/config.ini");
        transferFile(configURL, configIniFile);
    }

    /**
     * Uses the product's config.ini as its marker, which the director writes, so a finished
     * install is not repeated unless forced. updateP2Cache runs first so that the cached metadata
     * reflects the latest patch before the director reads it.
     */
    private void resolveFromUpdateSite() throws Exception {
        File configIniFile = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/config.ini");
        if (!forceUpdate && configIniFile.exists()) {
            return;
        }

        updateP2Cache();

        List<String> commandList = new ArrayList<>();
        // The launcher jar name is fixed, so this exact bundle must be among those fetched into
        // the installer's plugins folder by initP2Plugins.
        String classpath = StringUtils.stripEnd(p2InstallerPath, "/")
                + "/plugins/org.eclipse.equinox.launcher_1.6.200.v20210416-2027.jar";
        commandList.add("java");
        commandList.add("-ea");
        commandList.add("-Xms512m");
        commandList.add("-Xmx2000m");
        commandList.add("-Dfile.encoding=UTF-8");
        commandList.add("-Dosgi.requiredJavaVersion=1.8");
        commandList.add("-XX:+UseG1GC");
        commandList.add("-XX:+UseStringDeduplication");
        commandList.add("-XX:+CMSClassUnloadingEnabled");
        commandList.add("-XX:MinHeapFreeRatio=10");
        commandList.add("-XX:MaxHeapFreeRatio=20");
        commandList.add("-XX:+HeapDumpOnOutOfMemoryError");

        commandList.add("-cp");
        commandList.add(classpath);
        commandList.add("org.eclipse.core.launcher.Main");
        commandList.add("-application");
        commandList.add("org.eclipse.equinox.p2.director");
        // The IU and repository arguments are comma-separated lists built from the license top
        // feature and the prepared patches.
        commandList.add("-installIU");
        commandList.add(getInstallableIUs());
        commandList.add("-repository");
        commandList.add(getRepositories());
        commandList.add("-destination");
        commandList.add(productPath);
        commandList.add("-tag");
        commandList.add("cmdline");
        commandList.add("-profile");
        commandList.add("profile");
        commandList.add("-profileProperties");
        commandList.add("org.eclipse.update.install.features=true");
        commandList.add("-roaming");
        commandList.add("-p2.os");
        commandList.add(platform.getOs());
        commandList.add("-p2.ws");
        commandList.add(platform.getWs());

        mvnLogger.debug("Executing command:" + String.join(" ", commandList));

        errorFlow = new StringBuilder();
        // Both output streams are drained on their own threads so the child cannot block on a full
        // pipe while waitFor is waiting.
        Process process = Runtime.getRuntime().exec(commandList.toArray(new String[0]), null, new File(p2InstallerPath));
        new StreamGobbler(process.getInputStream(), "INFO").start();
        new StreamGobbler(process.getErrorStream(), "ERROR").start();
        // A non-zero exit code fails the installation; stderr lines collect in errorFlow.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new MojoFailureException("P2 director failed with exit code " + exitCode);
        }

        mvnLogger.info("CommandLine installation finished.");
    }

    /**
     * Example: a top feature "a.b" that is not an OEM id gives
     * "org.talend.studio.lite.ci.product,org.talend.lite.branding.feature.feature.group,a.b.feature.group".
     */
    private String getInstallableIUs() {
        StringBuilder ius = new StringBuilder();
        ius.append(PROD_LITE_CI);
        if (isTalendProduct()) {
            ius.append(",").append(FEAT_BRANDING); // Talend branding, not for OEM products.
        }
        ius.append(",").append(getTopFeatureFromLicense());
        return ius.toString();
    }

    /**
     * Returns true for any top feature except the two OEM branding ids, and also while the top
     * feature is still null.
     */
    private boolean isTalendProduct() {
        if (StringUtils.equals(FEAT_OEM_JETL, installingTopFeature)) {
            return false;
        } else if (StringUtils.equals(FEAT_OEM_JETL_BIGDATA, installingTopFeature)) {
            return false;
        }
        return true;
    }

    private String getTopFeatureFromLicense() {
        return installingTopFeature + ".feature.group";
    }

    /**
     * A local base site is turned into a file: URI so the director can read it as a repository.
     * Patch repositories follow, in HashMap value order, so their order is not fixed.
     */
    private String getRepositories() throws Exception {
        StringBuilder repositories = new StringBuilder();
        if (isRemoteUpdatesite) {
            repositories.append(p2Origin);
        } else {
            repositories.append(new File(p2Origin).toURI().toString());
        }
        Collection<String> patches = getPreparedPatchesMap().values();
        if (patches != null && !patches.isEmpty()) {
            for (String path : patches) {
                repositories.append(",");
                repositories.append(Utils.formatUriStr(path));
            }
        }
        return repositories.toString();
    }

    /**
     * Empties the product folder's contents but keeps the folder itself. An I/O error is only
     * logged, and installation continues on whatever remains.
     */
    private void cleanInstallation() {
        mvnLogger.info("Checking existing installation, cleaning required: " + installerClean);
        if (installerClean) {
            File productDir;
            try {
                productDir = new File(productPath);
                if (productDir.exists() && productDir.isDirectory()) {
                    FileUtils.cleanDirectory(productDir);
                    mvnLogger.info("Clean existing installation finished");
                }
            } catch (IOException e) {
                mvnLogger.error(e);
            }

        }
    }

    /**
     * Public accessor that prepares the patches on its first call, which may download files or
     * create temp folders.
     */
    public Map<String, String> getPreparedPatchesMap() throws Exception {
        preparePatches();
        return preparedPatchPathMap;
    }

    /**
     * The map is created before the empty check, so later calls return at once even when there are
     * no sources.
     */
    private void preparePatches() throws Exception {
        if (preparedPatchPathMap != null) {
            return;
        }
        preparedPatchPathMap = new HashMap<>();
        mvnLogger.info("Resolve patch file..., p2update: " + p2Update);
        Collection<String> allPatchPaths = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(p2Update)) {
            allPatchPaths.add(p2Update);
        }
        if (patchPath != null && 0 < patchPath.length) {
            mvnLogger.info("patchPath: " + Arrays.toString(patchPath));
            allPatchPaths.addAll(Arrays.asList(patchPath));
        }
        mvnLogger.info(allPatchPaths.toString());
        if (allPatchPaths.isEmpty()) {
            return;
        }

        if (patchUser != null && patchPassword != null) {
            setupCredential(patchUser, patchPassword);
        }

        File productFolder = new File(productPath);
        File patchesFolder = new File(productFolder, "patches");
        patchesFolder.mkdirs();

        for (String source : allPatchPaths) {
            File patchZipFile = null;
            String patchName;
            // Remote sources that do not end in ".zip" are treated as repositories and go through
            // version lookup instead of being copied.
            if (source.startsWith("http")) {
                if (!source.endsWith(".zip")) {
                    putToPreparedPatchPathMap(source);
                    continue;
                }
                patchName = StringUtils.substringAfterLast(StringUtils.stripEnd(source, "/"), "/");
                Path tmpDir = Files.createTempDirectory(patchName);
                patchZipFile = new File(tmpDir.toFile(), patchName);
                transferFile(source, patchZipFile);
            } else {
                patchZipFile = new File(source);
                if (patchZipFile.isDirectory()) {
                    putToPreparedPatchPathMap(source);
                    continue;
                }
                patchName = patchZipFile.getName();
            }

            // A zip whose name already exists in the patches folder is not copied again, even when
            // forceUpdate is set.
            File target = patchesFolder.toPath().resolve(patchName).toFile();
            if (!target.exists()) {
                Files.copy(patchZipFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Finds the version of a repository source by reading product.version from its
     * patch.properties. A later source with the same version replaces the earlier one. A file
     * without product.version is ignored.
     */
    private void putToPreparedPatchPathMap(String source) throws Exception {
        String path = resolveCompositePath(source);
        String patchPropertiesPath = new StringBuilder().append(StringUtils.stripEnd(path, "/")).append("/")
                .append("patch.properties").toString();
        Path tmpFolder = Files.createTempDirectory("patch.properties");
        File tempFile = new File(tmpFolder.toFile(), "patch.properties");

        try {
            transferFile(patchPropertiesPath, tempFile);
        } catch (Exception e) {
            try {
                String productFilePath = new StringBuilder().append(StringUtils.stripEnd(path, "/"))
                        .append("/").append(".eclipseproduct").toString();
                Path tmpProdFolder = Files.createTempDirectory(".eclipseproduct");
                File tempProdFile = new File(tmpProdFolder.toFile(), ".eclipseproduct");
                transferFile(productFilePath, tempProdFile);

                try (BufferedReader reader = Files.newBufferedReader(tempProdFile.toPath(), StandardCharsets.UTF_8)) {
                    Properties props = new Properties();
                    props.load(reader);
                    if (!StringUtils.equals("org.talend.rcp.branding.lite.ci.product", props.getProperty("id", null))) {
                        throw e;
                    }
                }
            } catch (Exception ex) {
                mvnLogger.error(ex);
                throw e;
            }

            return;
        }

        String version = null;
        try (BufferedReader reader = Files.newBufferedReader(tempFile.toPath(), StandardCharsets.UTF_8)) {
            Properties props = new Properties();
            props.load(reader);
            version = props.getProperty("product.version", null);
        }
        if (version != null) {
            preparedPatchPathMap.put(version, path);
        }
    }

    private String resolveCompositePath(String path) throws MojoFailureException {
        Path tmpFolder = null;
        try {
            tmpFolder = Files.createTempDirectory("compositeContent.xml");
        } catch (Exception e) {
            mvnLogger.error(e);
        }
        if (tmpFolder != null) {
            String compositePath = new StringBuilder().append(StringUtils.stripEnd(path, "/")).append("/")
                    .append("compositeContent.xml").toString();
            File tempFile = new File(tmpFolder.toFile(), "compositeContent.xml");

            Document document = null;
            try {
                transferFile(compositePath, tempFile);
            } catch (Exception e) {
                // not a composite path
                return path;
            }
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // the file may come from a remote site, so no external entities or DTDs are resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse(tempFile);
            } catch (Exception e) {
                throw new MojoFailureException("Failed to parse " + compositePath, e);
            }

            if (document != null) {
                NodeList children = document.getElementsByTagName("child");
                if (children != null && children.getLength() >= 1) {
                    String reference = children.item(0).getAttributes().getNamedItem("location").getNodeValue();
                    return StringUtils.stripEnd(path, "/") + "/" + reference;
                } else {
                    throw new MojoFailureException("Wrong <child> setup of " + compositePath);
                }
            }
        }
        return path;
    }

    /**
     * add support COMPONENT_NEXUS_URL, COMPONENT_NEXUS_USER, COMPONENT_NEXUS_PASS set from session properties. when
     * package product, we will put these parameters into config.ini
     */
    private void setupComponentNexusProperties() {
        if (StringUtils.isNotBlank(this.compNexusUrl)) {
            File configIniFile = new File(StringUtils.stripEnd(productPath, "/") + "/configuration/config.ini");
            mvnLogger.info("Setup Component Nexus properties...");
            Properties properties = new Properties();
            // A read error is only logged; the keys are then written into an otherwise empty set,
            // and that set replaces the file.
            try (FileReader reader = new FileReader(configIniFile)) {
                properties.load(reader);
            } catch (IOException e) {
                mvnLogger.error(e);
            }
            properties.setProperty("components.nexus.url", this.compNexusUrl);
            properties.setProperty("components.nexus.repository", this.compNexusRepository);
            properties.setProperty("components.nexus.repository.snapshot", this.compNexusSnapshotRepository);
            properties.setProperty("components.nexus.user", this.compNexusUser);
            properties.setProperty("components.nexus.pass", this.compNexusPassword);

            try (FileWriter writer = new FileWriter(configIniFile)) {
                properties.store(writer, "Update by P2 Installer");
            } catch (IOException e) {
                mvnLogger.error(e);
            }
        }
    }

    /**
     * An http string is read through a URLConnection with a three-second connect timeout, any
     * other string as a local file path, and a URL, such as a classpath resource, by opening its
     * stream. Sources of any other type are ignored. I/O errors become MojoFailureException.
     */
    private void transferFile(Object source, File target) throws MojoFailureException {
        mvnLogger.debug("Transfer from: " + source + " to: " + target.getAbsolutePath());
        try {
            if (source instanceof String) {
                if (((String) source).startsWith("http")) {
                    URL url = new URL((String) source);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(3000);
                    FilesUtils.copyFile(conn.getInputStream(), target);
                } else {
                    FilesUtils.copyFile(new File((String) source), target);
                }
            } else if (source instanceof URL) {
                FilesUtils.copyFile(((URL) source).openStream(), target);
            }
        } catch (IOException e) {
            throw new MojoFailureException("Transfer " + source + " failed", e);
        }
    }

    /**
     * The default Authenticator is JVM-wide, so each call replaces the previous one: once patch
     * credentials are set, they replace license credentials for every later download.
     */
    private void setupCredential(final String username, final String password) {
        Authenticator.setDefault(new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
    }

    /**
     * Updates the bundled plugin list to the latest plugin versions of a local update site.
     */
    public static void main(String[] args) throws Exception {
        Set<BundleInfo> bundleList = new LinkedHashSet<>();
        String path = P2Installer.class.getClassLoader().getResource("p2installer/bundles.info").getPath();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path)))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                BundleInfo bundleInfo = new BundleInfo(line);
                bundleList.add(bundleInfo);
            }
        }

        String updateSite = "D:\\Build\\Talend_Full_Studio_p2_repository-20190308_1937-V7.2.1SNAPSHOT\\plugins";
        File pluginsFolder = new File(updateSite);
        List<File> plugins = Arrays.asList(pluginsFolder.listFiles());
        for (Iterator<BundleInfo> iterator = bundleList.iterator(); iterator.hasNext();) {
            BundleInfo bundleInfo = iterator.next();
            File lastestVersion = null;
            for (File plugin : plugins) {
                if (plugin.getName().startsWith(bundleInfo.getBundleId() + "_")) {
                    if (lastestVersion == null) {
                        lastestVersion = plugin;
                    } else {
                        if (plugin.getName().compareTo(lastestVersion.getName()) > 0) {
                            lastestVersion = plugin;
                        }
                    }
                }
            }

            if (lastestVersion == null) {
                System.out.println("didn't find bundle:" + bundleInfo.getBundleId());
                iterator.remove();
                continue;
            } else {
                FilesUtils.copyFile(lastestVersion, new File("E:/installer/plugins/" + lastestVersion.getName()));
            }

            // Example: "a.b_1.2.3.jar" loses ".jar" and keeps the text after the last underscore,
            // giving "1.2.3"; that text then replaces the old version inside the location string.
            String version = StringUtils.removeEnd(lastestVersion.getName(), ".jar");
            version = StringUtils.substringAfterLast(version, "_");
            String oldVersion = bundleInfo.getBundleVersion();
            bundleInfo.setBundleVersion(version);
            bundleInfo.setBundleLocation(bundleInfo.getBundleLocation().replace(oldVersion, version));
        }

        BufferedWriter writer = new BufferedWriter(
                new FileWriter("E:/installer/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"));
        writer.write("#encoding=UTF-8\n");
        writer.write("#version=1\n");
        for (BundleInfo bundleInfo : bundleList) {
            writer.write(bundleInfo.toString() + "\n");
        }
        writer.flush();
        writer.close();
    }

    /**
     * Inner class, so it uses the outer mvnLogger and errorFlow. It reads the child stream line by
     * line until the stream ends, which happens when the process closes it.
     */
    class StreamGobbler extends Thread {

        private InputStream in;

        private String type;

        StreamGobbler(InputStream in, String type) {
            this.in = in;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Stdout lines are logged as info with the "[INFO]" marker removed; stderr
                    // lines are logged as errors with "[ERROR]" removed and also collected in
                    // errorFlow. Any other type reads the stream but discards it.
                    switch (type) {
                    case "INFO":
                        mvnLogger.info(line.replace("[INFO]", ""));
                        break;
                    case "ERROR":
                        mvnLogger.error(line.replace("[ERROR]", ""));
                        errorFlow.append(line);
                        break;
                    default:
                        break;
                    }
                }
            } catch (IOException e) {
                mvnLogger.error(e);
            }
        }
    }

}
