/*
 * Builds the deploy infos of the sample route and the sample microservice and resolves their mvn:
 * URLs to the locally built files. As a URLStreamHandlerProvider it answers only for the mvn
 * protocol, returning null for every other protocol so the JDK's own handlers apply. A URL whose
 * path contains sample-route is served the route KAR, and any other mvn URL the microservice zip.
 * Both factory methods go through deployInfo, which fills in the ids, version, URL and an MDC for
 * account acc-1.
 */
package org.talend.ipaas.rt.dsrunner;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.nio.file.Files;
import java.nio.file.Path;

import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;

/**
 * The sample artifacts as the engine sees them: mvn: URLs (served in Karaf by pax-url), here read
 * from the modules that build them.
 */
public class SampleArtifacts extends URLStreamHandlerProvider {

    static final String VERSION = "1.0.0-SNAPSHOT";

    /**
     * The paths are relative to the working folder and point at the stubs modules' build output.
     */
    static final Path ROUTE_KAR = Path.of("../stubs/sample-route/target/sample-route-" + VERSION + ".kar");

    static final Path MICROSERVICE_ZIP = Path.of("../stubs/microservice/target/microservice-stub-" + VERSION + ".zip");

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "mvn".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                // Only sample-route in the path selects the KAR; every other mvn URL falls back to
                // the microservice zip.
                Path file = url.getPath().contains("sample-route") ? ROUTE_KAR : MICROSERVICE_ZIP;
                return new URLConnection(url) {
                    // Nothing to connect: the file is opened in getInputStream, so a missing build
                    // output shows up there as an IOException.
                    @Override
                    public void connect() {
                    }

                    @Override
                    public java.io.InputStream getInputStream() throws IOException {
                        return Files.newInputStream(file);
                    }
                };
            }
        } : null;
    }

    /** What the deployment agent hands the runner for a deploy event of the sample route. */
    static FlowDeployInfo route(String taskId, String taskExecutionId) {
        // Marked as an OSGi route so the dispatcher hands it to the OSGi runner.
        FlowDeployInfo info = deployInfo(taskId, taskExecutionId, "mvn:org.talend.ipaas.rt/sample-route/" + VERSION + "/kar");
        info.setArtifactType(ArtifactType.OSGI);
        info.setJobType(JobType.ROUTE);
        return info;
    }

    /** ... and for a deploy event of the sample microservice (a REST data service). */
    static FlowDeployInfo microservice(String taskId, String taskExecutionId) {
        // Marked as a microservice REST data service so the dispatcher hands it to the
        // microservice runner.
        FlowDeployInfo info = deployInfo(taskId, taskExecutionId, "mvn:org.talend.ipaas.rt/microservice-stub/" + VERSION + "/zip");
        info.setArtifactType(ArtifactType.MICROSERVICE);
        info.setJobType(JobType.DATA_SERVICE);
        info.setServiceType(ServiceType.REST);
        return info;
    }

    private static FlowDeployInfo deployInfo(String taskId, String taskExecutionId, String artifactUrl) {
        FlowDeployInfo info = new FlowDeployInfo();
        // The task id serves as both flow id and flow name, and the task execution id as flow
        // execution id, the value the tests later find as flowExecutionId in the log context.
        info.setFlowId(taskId);
        info.setFlowName(taskId);
        info.setFlowVersion("1.0");
        info.setFlowExecutionId(taskExecutionId);
        info.setArtifactURL(artifactUrl);
        // The MDC carries account acc-1, which EsbKarTest reads back as accountID.
        MdcUtils.initMdc(info, "acc-1");
        return info;
    }
}
