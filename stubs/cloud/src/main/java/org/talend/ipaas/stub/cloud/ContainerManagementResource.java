/*
 * Part of the cloud stand-in (stubs/cloud): not the platform's cloud, a small program that plays its
 * part on this machine.
 */
package org.talend.ipaas.stub.cloud;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.talend.ipaas.rt.cms.common.ContainerManagementService;
import org.talend.ipaas.rt.cms.common.exception.ContainerManagementException;
import org.talend.ipaas.rt.cms.common.exception.ContainerNotFoundException;
import org.talend.ipaas.rt.cms.model.Engine;
import org.talend.ipaas.rt.cms.model.EngineCluster;
import org.talend.ipaas.rt.cms.model.EngineStatus;
import org.talend.ipaas.rt.cms.model.EngineType;
import org.talend.ipaas.rt.cms.model.RuntimeEngineType;
import org.talend.ipaas.rt.cms.model.TokensStatus;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;

/**
 * Container management: the engines and clusters of each account, in memory. A new engine gets an
 * id and, unless it brings one, a pre-authorized key, and starts NOT_PAIRED. What the stand-in
 * keeps no state for (statistics, tokens, engine quotas) is refused with a
 * {@link ContainerManagementException}.
 */
public class ContainerManagementResource implements ContainerManagementService {

    private final Map<String, Engine> engines = new ConcurrentHashMap<>();

    private final Map<String, EngineCluster> clusters = new ConcurrentHashMap<>();

    private final Map<String, Set<String>> clusterEngines = new ConcurrentHashMap<>();

    @Override
    public Collection<Engine> getEngines(String accountId, Boolean onlyPaired) {
        return engines(accountId, onlyPaired, e -> e.getType() != EngineType.ELASTIC);
    }

    @Override
    public Collection<Engine> getElasticEngines(String accountId, Boolean onlyPaired) {
        return engines(accountId, onlyPaired, e -> e.getType() == EngineType.ELASTIC);
    }

    @Override
    public Engine getEngineInfo(String engineId) throws ContainerManagementException {
        Engine engine = engines.get(engineId);
        if (engine == null) {
            throw new ContainerNotFoundException("no engine " + engineId);
        }
        return engine;
    }

    @Override
    public String createEngine(Engine engine) {
        if (engine == null || engine.getAccountId() == null) {
            throw new IllegalArgumentException("an engine with an accountId is required");
        }
        engine.setId(UUID.randomUUID().toString());
        if (engine.getPreAuthorizedKey() == null) {
            engine.setPreAuthorizedKey(UUID.randomUUID().toString());
        }
        if (engine.getType() == null) {
            engine.setType(EngineType.REMOTE);
        }
        engine.setStatus(EngineStatus.NOT_PAIRED);
        engines.put(engine.getId(), engine);
        return engine.getId();
    }

    @Override
    public void unpairEngine(String engineId) throws ContainerManagementException {
        getEngineInfo(engineId).setStatus(EngineStatus.NOT_PAIRED);
    }

    @Override
    public void deleteEngine(String engineId) throws ContainerManagementException {
        getEngineInfo(engineId);
        engines.remove(engineId);
        clusterEngines.values().forEach(ids -> ids.remove(engineId));
    }

    @Override
    public ContainerStatisticsInfo getEngineStatistics(String accountId, String engineId)
            throws ContainerManagementException {
        throw new ContainerManagementException("the cloud stand-in keeps no engine statistics");
    }

    @Override
    public Map<String, EngineCluster> getEngineClusters(String accountId) {
        return clusters.values().stream().filter(c -> accountId.equals(c.getAccountId()))
                .collect(Collectors.toMap(EngineCluster::getId, c -> c));
    }

    @Override
    public EngineCluster getEngineCluster(String clusterId, Boolean resolveAvailability)
            throws ContainerManagementException {
        EngineCluster cluster = clusters.get(clusterId);
        if (cluster == null) {
            throw new ContainerNotFoundException("no cluster " + clusterId);
        }
        return cluster;
    }

    @Override
    public String createEngineCluster(EngineCluster cluster) {
        if (cluster == null || cluster.getAccountId() == null) {
            throw new IllegalArgumentException("a cluster with an accountId is required");
        }
        cluster.setId(UUID.randomUUID().toString());
        clusters.put(cluster.getId(), cluster);
        clusterEngines.put(cluster.getId(), ConcurrentHashMap.newKeySet());
        return cluster.getId();
    }

    @Override
    public void updateEngineCluster(String clusterId, EngineCluster cluster) throws ContainerManagementException {
        getEngineCluster(clusterId, null).setName(cluster.getName());
    }

    @Override
    public void deleteEngineCluster(String clusterId) throws ContainerManagementException {
        getEngineCluster(clusterId, null);
        clusters.remove(clusterId);
        clusterEngines.remove(clusterId);
    }

    @Override
    public void addEngineToCluster(String clusterId, String engineId) throws ContainerManagementException {
        getEngineCluster(clusterId, null);
        clusterEngines.get(clusterId).add(getEngineInfo(engineId).getId());
    }

    @Override
    public void deleteEngineFromCluster(String clusterId, String engineId) throws ContainerManagementException {
        getEngineCluster(clusterId, null);
        if (!clusterEngines.get(clusterId).remove(engineId)) {
            throw new ContainerNotFoundException("no engine " + engineId + " in cluster " + clusterId);
        }
    }

    @Override
    public Collection<Engine> getEngineClusterEngines(String clusterId) throws ContainerManagementException {
        getEngineCluster(clusterId, null);
        return clusterEngines.get(clusterId).stream().map(engines::get).collect(Collectors.toList());
    }

    @Override
    public Integer getRemoteEngineCount(String accountId) {
        return getEngines(accountId, null).size();
    }

    @Override
    public Integer getElasticEngineCount(String accountId) {
        return getElasticEngines(accountId, null).size();
    }

    @Override
    public Integer getCloudEngineCount(String accountId) throws ContainerManagementException {
        throw new ContainerManagementException("the cloud stand-in has no cloud engines");
    }

    @Override
    public int getEnginesAvailable(String accountId, RuntimeEngineType runtimeEngineType)
            throws ContainerManagementException {
        throw new ContainerManagementException("the cloud stand-in keeps no engine quotas");
    }

    @Override
    public TokensStatus getTokensStatus(String accountId) throws ContainerManagementException {
        throw new ContainerManagementException("the cloud stand-in keeps no tokens");
    }

    private Collection<Engine> engines(String accountId, Boolean onlyPaired, Predicate<Engine> type) {
        return engines.values().stream().filter(e -> accountId.equals(e.getAccountId())).filter(type)
                .filter(e -> !Boolean.TRUE.equals(onlyPaired) || e.getStatus() == EngineStatus.PAIRED)
                .collect(Collectors.toList());
    }
}
