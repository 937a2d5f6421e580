/*
 * Maps each OSGi log event to the metadata of its task and adds that task's execution id and MDC
 * to the event. refreshLogMetaData fills two lookups, route class name to task id and bundle id to
 * task id. replaceLogMetaData then applies only changed features and unprocessed bundles.
 * selectLogsMetadata asks findTaskId, which tries the thread name, then the job class name, then
 * the bundle id. If a hint exists but nothing matches, it re-polls every 500 ms while the
 * PauseEventHandler reports a pause.
 */
package org.talend.ipaas.rt.dsrunner.log.collector.handlers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.talend.ipaas.rt.dsrunner.common.LogsCollectionMetadata;
import org.talend.ipaas.rt.dsrunner.common.trun.BundleInfo;
import org.talend.ipaas.rt.dsrunner.common.trun.FeatureInfo;
import org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.LogsMetadataProvider;

public class OsgiJsonLogEventHandler
    extends org.talend.ipaas.rt.dsrunner.pax.logging.enhancer.handlers.OsgiJsonLogEventHandler<LogsCollectionMetadata>
    implements LogEventHandler {
    /**
     * Only threads whose names start with one of these prefixes are searched for a route key; a
     * null name never matches.
     */
    private static final String[] THREAD_PREFIX = {"Camel (", "Apache Camel", "DefaultQuartzScheduler", "Scheduler"};

    /**
     * Task class name, with each '-' turned into '_', mapped to its task id.
     */
    Map<String, String> routesMap = new ConcurrentHashMap<>();

    Map<String, String> bundlesMap = new ConcurrentHashMap<>();

    /**
     * Must be set before selectLogsMetadata reaches its retry loop, which calls shouldPause on it.
     */
    private PauseEventHandler pauseEventHandler;

    @Override
    protected Map<String, String> getExtraLogEventProperties(String logEventString, LogsCollectionMetadata metadata) {
        Map<String, String> p = new HashMap<>();
        if (metadata != null) {
            String tei = metadata.getTaskExecutionId();
            if (tei != null) {
                p.put("taskExecutionId", tei);
            }
            Map<String, String> mdc = metadata.getMdc();
            if (mdc != null) {
                p.putAll(mdc);
            }
        }
        return p;
    }

    public void refreshLogMetaData(Map<String, LogsCollectionMetadata> logMetaData, boolean clearMaps) {
        // With clearMaps false, entries of tasks absent from logMetaData remain and only the given
        // tasks' keys are overwritten.
        if (clearMaps) {
            routesMap.clear();
            bundlesMap.clear();
        }

        for (Map.Entry<String, LogsCollectionMetadata> entry : logMetaData.entrySet()) {
            String taskId = entry.getKey();
            List<FeatureInfo> featureInfos = entry.getValue().getFeatureInfos();
            if (featureInfos == null) {
                continue;
            }
            for (FeatureInfo feature : featureInfos) {
                // Marks features unchanged and bundles processed, so replaceLogMetaData skips them
                // until they are flagged again.
                feature.setModified(false);
                List<BundleInfo> bundleInfos = feature.getBundleInfos();
                if (bundleInfos == null) {
                    continue;
                }
                for (BundleInfo bundle : bundleInfos) {
                    bundle.setProcessed(true);
                    String taskClassName = bundle.getTaskClassName();
                    if (taskClassName != null) {
                        // Example: class name my-route-1 is stored as my_route_1.
                        routesMap.put(taskClassName.replace("-", "_"), taskId);
                    }
                    String bundleId = bundle.getBundleId();
                    if (bundleId != null) {
                        bundlesMap.put(bundleId, taskId);
                    }
                }
            }
        }
    }

    /**
     * Touches only bundlesMap; routesMap keeps what the last refresh stored.
     */
    public void replaceLogMetaData(Map<String, LogsCollectionMetadata> logMetaData) {
        for (Map.Entry<String, LogsCollectionMetadata> entry : logMetaData.entrySet()) {
            String taskId = entry.getKey();
            List<FeatureInfo> featureInfos = entry.getValue().getFeatureInfos();
            if (featureInfos == null) {
                continue;
            }
            for (FeatureInfo feature : featureInfos) {
                if (!feature.isModified()) {
                    continue;
                }
                feature.setModified(false);
                List<BundleInfo> bundleInfos = feature.getBundleInfos();
                if (bundleInfos == null) {
                    continue;
                }
                for (BundleInfo bundle : bundleInfos) {
                    if (bundle.isProcessed()) {
                        continue;
                    }
                    bundle.setProcessed(true);
                    String oldId = bundle.getOldId();
                    if (oldId != null) {
                        // Drops the bundle's previous id first, so that id no longer resolves to
                        // this task.
                        bundlesMap.remove(oldId);
                    }
                    String bundleId = bundle.getBundleId();
                    if (bundleId != null) {
                        bundlesMap.put(bundleId, taskId);
                    }
                }
            }
        }
    }

    private boolean acceptableThreadName(String threadName) {
        boolean result = false;
        if (threadName != null) {
            result = Arrays.stream(THREAD_PREFIX).anyMatch(threadName::startsWith);
        }
        return result;
    }

    @Override
    protected LogsCollectionMetadata selectLogsMetadata(String threadName, String jobClassName,
                                                        String bundleId, LogsMetadataProvider<LogsCollectionMetadata> logsMetaDataProvider) {

        // True when any hint could identify a task; without one there is nothing to wait for.
        boolean taskSelectionProvided =
            acceptableThreadName(threadName) || jobClassName != null || bundleId != null;

        String taskId = findTaskId(threadName, jobClassName, bundleId);
        //search again if selection is provided and no task was found
        if (taskId == null && taskSelectionProvided) {
            // Polls every 500 ms for as long as shouldPause is true and keeps the result of the
            // last lookup; an interrupt restores the flag and stops the wait.
            while (pauseEventHandler.shouldPause()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                taskId = findTaskId(threadName, jobClassName, bundleId);
            }
        }
        return taskId == null ? null : logsMetaDataProvider.getLogsMetadata().get(taskId);
    }

    /**
     * Returns the first non-null result of three lookups, in order.
     */
    private String findTaskId(String threadName, String jobClassName, String bundleId) {
        String taskId = null;
        if (acceptableThreadName(threadName)) {
            // a) threadName contains the route id
            List<String> matchingKeys =
                routesMap.keySet().stream().filter(key -> !key.isEmpty() && threadName.contains(key))
                    .collect(Collectors.toList());
            // A thread name that contains several route keys yields nothing from this step; e.g.
            // keys a_b and a_b_c both match "Camel (x) a_b_c".
            if (matchingKeys.size() == 1) {
                taskId = routesMap.get(matchingKeys.get(0));
            }
        }
        // b) jobClassName is actually the route id
        if (taskId == null && jobClassName != null) {
            // Exact lookup, so the name must already use '_' where the task class had '-'.
            taskId = routesMap.get(jobClassName);
        }
        if (taskId == null && bundleId != null) {
            taskId = bundlesMap.get(bundleId);
        }
        return taskId;
    }

    public void setPauseEventHandler(PauseEventHandler pauseEventHandler) {
        this.pauseEventHandler = pauseEventHandler;
    }
}
