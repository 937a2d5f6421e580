/*
 * Builds a job controller for each run from collaborators injected beforehand. The setters and the
 * bind/unbind methods record a listener, a connection provider, a job server client factory, a
 * parallel-deployment flag and a map of connection processors keyed by application name. create()
 * passes all of them to a new JobControllerImpl, handing it the same processor map object, and
 * asks the client factory for a new client on every call. The setters must run before create(),
 * which reads the fields as they stand; an unset client factory makes create() throw
 * NullPointerException.
 */
package org.talend.ipaas.rt.deployment.agent.impl.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talend.ipaas.rt.flow.container.HeartbeatLauncher;
import org.talend.ipaas.rt.flow.controller.ConnectionProcessor;
import org.talend.ipaas.rt.flow.controller.ConnectionProvider;
import org.talend.ipaas.rt.flow.controller.FlowExecutionListener;
import org.talend.ipaas.rt.flow.controller.JobController;
import org.talend.ipaas.rt.flow.controller.JobControllerFactory;
import org.talend.ipaas.rt.flow.controller.JobServerClientFactory;

public class TaskControllerFactoryImpl implements JobControllerFactory {

    private static final String CONNECTION_APPLICATION = "application";

    private FlowExecutionListener listener;

    //application name - ConnectionProcessor
    private Map<String, ConnectionProcessor> processors = new ConcurrentHashMap<>();

    private ConnectionProvider connectionProvider;

    private JobServerClientFactory jobServerClientFactory;

    private boolean lockSameTaskJobsParallelDeployment;

    public void setListener(FlowExecutionListener listener) {
        this.listener = listener;
    }

    // Starts the heartbeat as soon as the launcher is bound
    public void bind(HeartbeatLauncher heartbeatLauncher) {
        heartbeatLauncher.startHeartbeat();
    }

    public void bind(ConnectionProcessor connectionProcessor, Map<String, String> properties) {
        // ConcurrentHashMap rejects null keys, so binding with properties that lack an
        // "application" entry throws NullPointerException. A second processor bound for the same
        // application replaces the first.
        processors.put(properties.get(CONNECTION_APPLICATION), connectionProcessor);
    }

    public void unbind(ConnectionProcessor connectionProcessor, Map<String, String> properties) {
        // A null processor leaves the map untouched. Otherwise the entry for the application name
        // is removed whichever processor it holds, and a missing name throws as it does in bind.
        if (null != connectionProcessor) {
            processors.remove(properties.get(CONNECTION_APPLICATION));
        }
    }

    public void setConnectionProvider(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public void setJobServerClientFactory(JobServerClientFactory jobServerClientFactory) {
        this.jobServerClientFactory = jobServerClientFactory;
    }

    public void setLockSameTaskJobsParallelDeployment(boolean lockSameTaskJobsParallelDeployment) {
        this.lockSameTaskJobsParallelDeployment = lockSameTaskJobsParallelDeployment;
    }

    @Override
    public JobController create() {
        final JobControllerImpl controller = new JobControllerImpl();
        controller.setListener(listener);
        controller.setProcessors(processors);
        controller.setConnectionProvider(connectionProvider);
        // Each controller gets its own client from the factory, while listener, provider and
        // processors are the objects held here.
        controller.setJobServerClient(jobServerClientFactory.create());
        controller.setLockSameTaskJobsParallelDeployment(lockSameTaskJobsParallelDeployment);
        return controller;
    }

}
