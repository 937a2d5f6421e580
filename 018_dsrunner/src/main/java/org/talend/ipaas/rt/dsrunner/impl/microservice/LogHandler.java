/*
 * Hands a microservice's default log4j2.xml, found through FileHandler in the artifact's config
 * directory, to the log collection configurator together with the config, task execution id and
 * MDC values. The step is skipped whenever a custom log4j2 configuration path is set. The three
 * collaborators are injected through setters and must be set before configureMicroservice runs.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerRecoverableException;
import org.talend.ipaas.rt.dsrunner.internal.MicroserviceConfigHolder;

public class LogHandler {

    private static final Logger LOG = LoggerFactory.getLogger(LogHandler.class);
    private FileHandler fileHandler;
    private MicroserviceConfigHolder config;
    private MicroserviceLogCollectionConfigurator microserviceLogCollectionConfigurator;

    public void configureMicroservice(String taskExecutionId, final Map<String,String> mdc, String artifactId) throws DSRunnerException{
        LOG.debug("configureMicroservice {}", taskExecutionId);
        try {
            // A non-empty custom path means the custom configuration takes precedence, and the
            // method then does nothing.
            if(StringUtils.isEmpty(config.getCustomLog4j2ConfPath())) {
                File log4j2File = fileHandler.getDefaultLog4j2File(taskExecutionId, artifactId);
                if (log4j2File != null) {
                    microserviceLogCollectionConfigurator
                            .configureMicroservice(log4j2File.getPath(), config, taskExecutionId, mdc);
                }
            }
        } catch(Exception e) {
            // Failures surface as recoverable exceptions, unlike FileHandler.uncompress, which
            // reports defective ones.
            throw new DSRunnerRecoverableException("Can't configure logs for taskExecutionId={}", taskExecutionId, e);
        }
    }

    public void setFileHandler(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    public void setConfig(MicroserviceConfigHolder config) {
        this.config = config;
    }

    public void setMicroserviceLogCollectionConfigurator(MicroserviceLogCollectionConfigurator microserviceLogCollectionConfigurator) {
        this.microserviceLogCollectionConfigurator = microserviceLogCollectionConfigurator;
    }
}
