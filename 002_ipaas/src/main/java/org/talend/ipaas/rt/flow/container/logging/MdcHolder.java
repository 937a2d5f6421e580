package org.talend.ipaas.rt.flow.container.logging;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.talend.ipaas.rt.common.tuple.Tuple;

/**
 * Mechanism to set/clean the MDC used by different type of loggers
 */
public interface MdcHolder {

    /**
     * Create MDC visible by different loggers
     *
     * @param flowExecutionId the flow execution id
     * @param accountId the account id
     * @param logLevels log level by package used to create/set log specific settings used by the targeted logger. Can be null
     * @param executionDataFields list of execution data fields included
     * @return log file and optional settings file
     * @throws IOException
     */
    Tuple<Path, Path> setContext(String flowExecutionId, String accountId, Map<String, String> logLevels, Collection<String> executionDataFields) throws IOException;

    /**
     * Clean MDC
     * @param flowExecutionId the flow execution id to clean
     */
    void cleanContext(String flowExecutionId);
}
