/*
 * Mutable holder for one container's runtime figures: flow count, memory, CPU, uptime, host,
 * ports, a deployed-flow limit, disk figures and three JavaInfo entries. Some getters carry
 * OpenAPI Schema descriptions. All logic sits in getFlowCount, which prefers a value held in a
 * deprecated nested Properties object over the plain field. Every other getter returns its field
 * unchanged, null when never set.
 */
package org.talend.ipaas.rt.common.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Container Statistics Information")
public final class ContainerStatisticsInfo {
    /**
     * A primitive, so it reads as 0 when never set, whereas the other figures are boxed and stay
     * null.
     */
    private int flowCount;
    private Long usedMemory;
    private Long maxMemory;
    private Double cpuUsage;
    private Long uptime;
    private String host;
    private Integer fileServerPort;
    private Integer commandServerPort;
    private Integer maxDeployedFlow;
    private Long engineDisk;
    private Long usedDisk;
    private Long maxDisk;
    private JavaInfo javaInfo;
    private JavaInfo javaInfoJobs;
    private JavaInfo javaInfoMicroservices;

    /**
     * Reachable only through package-private accessors; when present with a non-null flowcount,
     * that value overrides flowCount.
     */
    @Deprecated
    private Properties properties;

    /**
     * Returns properties.flowcount when both it and properties are non-null, else the field.
     * Example: flowcount 3 and field 5 gives 3; properties null or its flowcount null gives 5.
     */
    @Schema(description = "Count of flow", required = true)
    public int getFlowCount() {
        if (null != properties && null != properties.flowcount) {
            return properties.flowcount;
        }
        return this.flowCount;
    }

    /**
     * Leaves properties untouched, so the value set here stays hidden while properties.flowcount
     * is non-null.
     */
    public void setFlowCount(int flowCount) {
        this.flowCount = flowCount;
    }

    @Schema(description = "Used Memory")
    public Long getUsedMemory() {
        return usedMemory;
    }

    public void setUsedMemory(Long usedMemory) {
        this.usedMemory = usedMemory;
    }

    @Schema(description = "Max Memory")
    public Long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(Long maxMemory) {
        this.maxMemory = maxMemory;
    }

    @Schema(description = "Usage of CPU")
    public Double getCPUUsage() {
        return cpuUsage;
    }

    public void setCPUUsage(Double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    @Schema(description = "Uptime")
    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    @Schema(description = "Engine host")
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Schema(description = "Engine file server port")
    public Integer getFileServerPort() {
        return fileServerPort;
    }

    public void setFileServerPort(Integer fileServerPort) {
        this.fileServerPort = fileServerPort;
    }

    @Schema(description = "Engine command server port")
    public Integer getCommandServerPort() {
        return commandServerPort;
    }

    public void setCommandServerPort(Integer commandServerPort) {
        this.commandServerPort = commandServerPort;
    }

    /**
     * This getter and those after it carry no Schema description, unlike the getters above.
     */
    public Integer getMaxDeployedFlow() {
        return maxDeployedFlow;
    }

    public void setMaxDeployedFlow(Integer maxDeployedFlow) {
        this.maxDeployedFlow = maxDeployedFlow;
    }

    public Long getUsedDisk() {
        return usedDisk;
    }

    public void setUsedDisk(Long usedDisk) {
        this.usedDisk = usedDisk;
    }

    public Long getMaxDisk() {
        return maxDisk;
    }

    public void setMaxDisk(Long maxDisk) {
        this.maxDisk = maxDisk;
    }

    public Long getEngineDisk() {
        return engineDisk;
    }

    public void setEngineDisk(Long engineDisk) {
        this.engineDisk = engineDisk;
    }

    public JavaInfo getJavaInfo() {
        return javaInfo;
    }

    public void setJavaInfo(JavaInfo javaInfo) {
        this.javaInfo = javaInfo;
    }

    public JavaInfo getJavaInfoJobs() {
        return javaInfoJobs;
    }

    public void setJavaInfoJobs(JavaInfo javaInfoJobs) {
        this.javaInfoJobs = javaInfoJobs;
    }

    public JavaInfo getJavaInfoMicroservices() {
        return javaInfoMicroservices;
    }

    public void setJavaInfoMicroservices(JavaInfo javaInfoMicroservices) {
        this.javaInfoMicroservices = javaInfoMicroservices;
    }

    /**
     * Holds only flowcount, boxed so that an absent value is null and getFlowCount falls back to
     * the field.
     */
    private static class Properties {
        private Integer flowcount;

    }

    // For backward compatibility, try to find the statistics info in properties.
    void setProperties(Properties properties) {
        this.properties = properties;
    }

    Properties getProperties() {
        return properties;
    }
}
