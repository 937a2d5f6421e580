/*
 * Runs a task on a background thread and turns its stored properties into the parameter values the
 * job receives. run() and join() each start a thread that reports start or joining to the listener
 * and delegates to the subclass's doRun or doJoin. The thread then reports completion or failure
 * and removes any temp directory created along the way. Subclasses call
 * collectParametersWithSensitiveValues to split properties into connection references and plain
 * parameters, resolve connections through the provider and any per-application processor, rewrite
 * special parameters and fill the caller's sensitive map. The setters must be called before run or
 * join.
 */
package org.talend.ipaas.rt.deployment.agent.impl.controller;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.model.metadata.util.StudioJobContextHelper;
import org.talend.ipaas.rt.flow.controller.ConnectionProcessor;
import org.talend.ipaas.rt.flow.controller.ConnectionProvider;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;
import org.talend.ipaas.rt.flow.controller.FlowExecutionListener;
import org.talend.ipaas.rt.flow.controller.JobController;
import org.talend.ipaas.rt.flow.controller.ParameterValue;

public abstract class TaskControllerImpl implements JobController {

    private static final Logger LOG = LoggerFactory.getLogger(TaskControllerImpl.class);

    /**
     * Read at class load; backslashes become forward slashes so paths built from it use one
     * separator. An absent karaf.base property makes class initialization fail on the null.
     */
    private static final String KARAF_CONTAINER_PATH = System.getProperty("karaf.base").replace('\\', '/');

    protected FlowExecutionListener listener;

    /**
     * Holds the worker thread so destroy() can interrupt it; the worker sets it back to null once
     * doRun or doJoin returns or throws.
     */
    transient Thread thread;

    private String flowID;

    private String flowVersion;

    private String flowExecutionId;

    private Map<String, String> properties;

    private Map<String, ConnectionProcessor> processors;

    private ConnectionProvider connectionProvider;

    /**
     * Created by processParameterValue for the first temp-folder parameter, and removed when the
     * worker thread ends.
     */
    private ExecutionTempDirectoryHandler tempDirectoryHandler;

    @Override
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }

    @Override
    public void setFlowVersion(String flowVersion) {
        this.flowVersion = flowVersion;
    }

    public String getFlowExecutionId() {
        return flowExecutionId;
    }

    @Override
    public void setFlowExecutionId(String flowExecutionId) {
        this.flowExecutionId = flowExecutionId;
    }

    void setListener(FlowExecutionListener listener) {
        this.listener = listener;
    }

    void setProcessors(Map<String, ConnectionProcessor> processors) {
        this.processors = processors;
    }

    void setConnectionProvider(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    @Override
    public final void run() {
        thread = new Thread(() -> {
            try {
                // The check runs inside the worker, so missing properties surface as a failed-task
                // event rather than an exception to the caller.
                if (null == properties) {
                    throw new IllegalArgumentException("Properties should be present");
                }
                final FlowExecutionInfo flowExecutionInfo = sendTaskStartedEvent();
                // Call the specific task implementation
                doRun(flowExecutionInfo);
                // Cleared before the completion event, so a later destroy() finds nothing to
                // interrupt.
                thread = null;
                sendTaskCompletedEvent();
            } catch (Throwable e) {
                thread = null;
                sendTaskFailedEvent(e);
            } finally {
                // Runs on success and on failure, but deletes a directory only if a temp-folder
                // parameter caused one to be created.
                if (null != tempDirectoryHandler) {
                    tempDirectoryHandler.removeDirectory();
                }
            }
        });
        thread.start();
    }
    @Override
    public final void join() {
        thread = new Thread(() -> {
            try {
                final FlowExecutionInfo flowExecutionInfo = sendJobJoiningEvent();
                // Call the specific task implementation
                if(doJoin(flowExecutionInfo)) {
                	sendTaskCompletedEvent();
                }
                thread = null;
            } catch (Exception e) {
                // Unlike run(), only Exception is caught here, so an Error from doJoin produces no
                // failed event.
                thread = null;
                sendTaskFailedEvent(e);
            } finally {
                if (null != tempDirectoryHandler) {
                    tempDirectoryHandler.removeDirectory();
                }
            }
        });
        thread.start();
    }

    abstract void doRun(FlowExecutionInfo flowExecutionInfo) throws FlowExecutionException;

    abstract boolean doJoin(FlowExecutionInfo flowExecutionInfo) throws FlowExecutionException;
    
    @Override
    public void destroy() throws IOException {
        if (null != thread) {
            // Interrupt only sets the flag; the task stops only if doRun or doJoin reacts to it.
            thread.interrupt();
        }
    }

    /**
     * Connection entries are resolved first. Each plain parameter is then rewritten and put into
     * the same result map, so a plain key equal to a resolved connection key overwrites it.
     * sensitiveParams is both input and output: its existing keys mark plain parameters whose
     * processed values are written back into it, and connection handling adds encrypted or
     * rejected values. Unset properties cause a NullPointerException.
     */
    protected Map<String, ParameterValue> collectParametersWithSensitiveValues(FlowExecutionInfo flowExecutionInfo,
            Map<String, String> sensitiveParams) throws IOException {
        final Map<String, String> connections = new HashMap<>();
        final Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (StudioJobContextHelper.isConnection(entry.getKey())) {
                connections.put(entry.getKey(), entry.getValue());
            } else {
                parameters.put(entry.getKey(), entry.getValue());
            }
        }
        final Map<String, ParameterValue> result = processConnectionsParameters(flowExecutionInfo, connections, sensitiveParams);
        final Map<String, String> parametersAllowedToBePrinted = new HashMap<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            final String paramName = entry.getKey();
            final String paramValue = processParameterValue(paramName, entry.getValue(), flowExecutionInfo);
            result.put(paramName, new ParameterValue(paramValue));
            // Sensitive values, and names for which isTipaasSpecialWayHandledParameter is true,
            // stay out of the log line below.
            if (sensitiveParams.containsKey(paramName)) {
                sensitiveParams.put(paramName, paramValue);
            } else if (!StudioJobContextHelper.isTipaasSpecialWayHandledParameter(paramName)) {
                parametersAllowedToBePrinted.put(paramName, paramValue);
            }
        }
        LOG.info("job task {}:{} execution {} with values {}", flowExecutionInfo.getFlowId(), flowExecutionInfo.getFlowVersion(),
                flowExecutionInfo.getFlowExecutionId(), parametersAllowedToBePrinted);
        return result;
    }

    /**
     * For each connection entry, the key gives the application name and the value is passed to the
     * provider to fetch that connection's parameters. A null or empty result is only logged, and
     * it says "password" when the application equals the flow id. Otherwise a processor bound for
     * that application transforms the parameters; with none bound they pass through. Results from
     * later connections overwrite earlier ones on equal keys.
     */
    private Map<String, ParameterValue> processConnectionsParameters(FlowExecutionInfo flowExecutionInfo,
            Map<String, String> connections, Map<String, String> sensitiveParams) {
        final Map<String, ParameterValue> result = new HashMap<>();
        for (Map.Entry<String, String> entry : connections.entrySet()) {
            final String connKey = entry.getKey();
            String app = StudioJobContextHelper.getConnectionApplicationFromConnectionParameterName(connKey);
            Map<String, ParameterValue> connectionParams = connectionProvider.getParameters(entry.getValue());
            if (null == connectionParams || connectionParams.isEmpty()) {
                LOG.warn("no expected secure {} parameters values are received for task {}:{} execution {}",
                        Objects.equals(app, flowExecutionInfo.getFlowId()) ? "password" : "'" + app + "' connection",
                        flowExecutionInfo.getFlowId(), flowExecutionInfo.getFlowVersion(),
                        flowExecutionInfo.getFlowExecutionId());
            } else {
                final ConnectionProcessor connectionProcessor = processors.get(app);
                result.putAll(null == connectionProcessor ? //
                        handleConnectionWithoutProcessor(connectionParams, sensitiveParams) : //
                        handleConnectionWithProcessor(connKey, connectionParams, connectionProcessor, sensitiveParams));
            }
        }
        return result;
    }

    private Map<String, ParameterValue> handleConnectionWithProcessor(String connectionKey,
            Map<String, ParameterValue> connectionParameters, ConnectionProcessor connectionProcessor,
            Map<String, String> sensitiveParameters) {
        // With connection key conn_x the prefix is conn_x_, so conn_x_host is accepted while host,
        // or conn_x_ alone, is rejected.
        final String connectionParameterPrefix = connectionKey + "_";
        // validate parameter names
        final Map<String, ParameterValue> parametersValidated = validateConnectionParametersForProcessor(connectionParameters,
                connectionParameterPrefix);
        // call processor
        final Map<String, ParameterValue> parametersProcessed = processConnectionParametersByProcessor(connectionProcessor,
                parametersValidated, connectionParameterPrefix);
        // add required sensitive to params
        sensitiveParameters.putAll(connectionParameters.entrySet().stream().filter(param -> {
            ParameterValue value = parametersValidated.get(param.getKey());
            return null == value || value.isEncrypted();
        }).collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getPlainTextValue())));
        return parametersProcessed;
    }

    /**
     * Keeps only names that carry the prefix plus at least one more character. All rejected names
     * go into one warning, together with the application derived from the prefix.
     */
    private Map<String, ParameterValue> validateConnectionParametersForProcessor(
            Map<String, ParameterValue> connectionParameters, String expectedParameterPrefix) {
        final Collection<String> invalidNames = new ArrayList<>();
        final Map<String, ParameterValue> resultConnectionParameters = new HashMap<>();
        for (Map.Entry<String, ParameterValue> connectionParameter : connectionParameters.entrySet()) {
            final String name = connectionParameter.getKey();
            if (name.startsWith(expectedParameterPrefix) && !expectedParameterPrefix.equals(name)) {
                resultConnectionParameters.put(name, connectionParameter.getValue());
            } else {
                invalidNames.add(name);
            }
        }
        if (!invalidNames.isEmpty()) {
            LOG.warn("unexpected '{}' connection parameter names - {}",
                    StudioJobContextHelper.getConnectionApplicationFromConnectionParameterName(expectedParameterPrefix),
                    invalidNames);
        }
        return resultConnectionParameters;
    }

    private Map<String, ParameterValue> processConnectionParametersByProcessor(ConnectionProcessor connectionProcessor,
            Map<String, ParameterValue> connectionParameters, String connectionParameterPrefix) {
        // The prefix is stripped before the processor sees the names and restored afterwards, so
        // conn_x_host reaches the processor as host, and an output named host comes back as
        // conn_x_host.
        final Map<String, String> parametersToProcess = connectionParameters.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().substring(connectionParameterPrefix.length()),
                        e -> e.getValue().getPlainTextValue()));
        Map<String, String> parametersProcessed = connectionProcessor.process(parametersToProcess);
        parametersProcessed = parametersProcessed.entrySet().stream()
                .collect(Collectors.toMap(e -> connectionParameterPrefix + e.getKey(), Map.Entry::getValue));
        final Map<String, ParameterValue> resultConnectionParameters = new HashMap<>();
        for (Map.Entry<String, String> parameter : parametersProcessed.entrySet()) {
            final String connectionParameterName = parameter.getKey();
            final String connectionParameterValue = parameter.getValue();
            ParameterValue parameterValue = connectionParameters.get(connectionParameterName);
            // A value the processor left unchanged keeps its original ParameterValue object; an
            // added or changed value is wrapped anew from plain text. Names the processor drops
            // are absent from the result.
            if (null == parameterValue) {
                // parameter added by the processor
                parameterValue = new ParameterValue(connectionParameterValue);
            } else if (!Objects.equals(connectionParameterValue, parameterValue.getPlainTextValue())) {
                // value changed by the processor
                parameterValue = new ParameterValue(connectionParameterValue);
            }
            resultConnectionParameters.put(connectionParameterName, parameterValue);
        }
        return resultConnectionParameters;
    }

    /**
     * Parameters are returned unchanged, and only the encrypted ones are also copied as plain text
     * into the sensitive map.
     */
    private Map<String, ParameterValue> handleConnectionWithoutProcessor(
            Map<String, ParameterValue> connectionParameters, Map<String, String> sensitiveParameters) {
        // add encrypted values as sensitive parameters
        sensitiveParameters.putAll(connectionParameters.entrySet().stream() //
                .filter(e -> e.getValue().isEncrypted()) //
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getPlainTextValue())));
        // pass parameters as is
        return connectionParameters;
    }

    /**
     * Checks run in order. A synonym parameter whose value is dict.txt, with karaf.base set to
     * C:\karaf, becomes C:/karaf/data/resources/synonym/dict.txt. Temp-folder parameters get the
     * execution's directory. A name matching a FlowInfo key is replaced by execution info, and
     * anything else keeps its value.
     */
    private String processParameterValue(String parameterName, String parameterValue, FlowExecutionInfo flowExecutionInfo)
            throws IOException {
        if (StudioJobContextHelper.isResourceSynonymParameter(parameterName)) {
            return KARAF_CONTAINER_PATH + "/data/resources/synonym/" + parameterValue;
        }
        if (StudioJobContextHelper.isResourceTempFolderParameter(parameterName)) {
            // One handler per controller, so every temp-folder parameter in the execution resolves
            // to the same directory.
            if (null == tempDirectoryHandler) {
                tempDirectoryHandler = new ExecutionTempDirectoryHandler(flowExecutionInfo);
            }
            return tempDirectoryHandler.getDirectoryPath();
        }
        FlowInfo fi = FlowInfo.fromValue(parameterName);
        // The code treats a null lookup as a name that is not a FlowInfo key, so the original
        // value is kept.
        return null == fi ? parameterValue : resolveFlowInfoValue(fi, flowExecutionInfo);
    }

    private static String resolveFlowInfoValue(FlowInfo info, FlowExecutionInfo flowExecutionInfo) throws IOException {
        switch (info) {
            case ID:
                return flowExecutionInfo.getFlowId();
            case NAME:
                return flowExecutionInfo.getFlowName();
            case VERSION:
                return flowExecutionInfo.getFlowVersion();
            case EXECUTION_ID:
                return flowExecutionInfo.getFlowExecutionId();
            case WORKSPACE:
                return flowExecutionInfo.getWorkspaceName();
            case START_DATETIME:
                // The start timestamp is converted to UTC and printed by ZonedDateTime.toString in
                // ISO-8601 form ending in Z.
                return ZonedDateTime.ofInstant(flowExecutionInfo.getStartTimestamp().toInstant(), ZoneOffset.UTC).toString();
            default:
                // A FlowInfo constant with no case above fails the whole parameter collection
                // here.
                throw new IllegalArgumentException("unknown task execution info key: " + info);
        }
    }

    private FlowExecutionInfo sendTaskStartedEvent() {
        // The info returned here is what doRun receives and what parameter resolution reads; a
        // null listener makes the worker throw before doRun.
        return listener.taskStarted(flowID, flowVersion, flowExecutionId);
    }

    private void sendTaskCompletedEvent() {
        listener.taskCompleted(flowID, flowVersion, flowExecutionId);
    }

    private void sendTaskFailedEvent(Throwable th) {
        listener.taskFailed(flowID, flowVersion, flowExecutionId, th);
    }

    private FlowExecutionInfo sendJobJoiningEvent() {
        return listener.jobJoining(flowID, flowVersion, flowExecutionId);
    }

    /**
     * Subclasses report job start and completion through these, reusing the ids stored by the
     * setters.
     */
    protected void sendJobStartingEvent() {
        listener.jobStarting(flowID, flowVersion, flowExecutionId);
    }

    protected void sendJobCompletedEvent(Path fileReject) {
        // fileReject is passed to the listener as given.
        listener.jobCompleted(flowID, flowVersion, flowExecutionId, fileReject);
    }
}
