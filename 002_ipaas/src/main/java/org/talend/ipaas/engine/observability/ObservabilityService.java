package org.talend.ipaas.engine.observability;

import java.util.Set;

import org.talend.ipaas.engine.observability.property.MetricsClientConfigurationDefinition;

/**
 * This interface gives the ability to appliances to access UE providers for OMC configuration ({@see MetricsClientConfigurationDefinition}}
 * and get specific appliances info
 */
public interface ObservabilityService {

	/**
	 * @return Remote Engine OMC Configuration, provided by user
	 */
	MetricsClientConfigurationDefinition buildRemoteEngineMetricsClientConfiguration();

	/**
	 * @return Job OMC Configuration, provided by appliance owner
	 */
	MetricsClientConfigurationDefinition buildJobMetricsClientConfiguration();

	/**
	 * @return appliance specific job context info, provided by appliance owner
	 */
	Set<String> getJobContextInfoKeys();

}
