/*
 * Builds typed Apache CXF JAX-RS client proxies for one base address. Every proxy it creates
 * shares one provider list and either basic credentials or a fixed Authorization header. Providers
 * added later apply only to proxies built afterwards.
 */
package org.talend.ipaas.rt.common.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cxf.common.util.CollectionUtils;
import org.apache.cxf.feature.Feature;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;

public class GenericClient {
	private final String address;
	private final String username;
	private final String password;
	private final String authHeader;
	private final List<Object> providers;

	public GenericClient(String address, List<?> providers) {
		this(address, null, null, providers);
	}

	public GenericClient(String address, String username, String password, List<?> providers) {
		this(address, username, password, null, providers);
	}

	/**
	 * Uses a preset Authorization header instead of credentials, so username and password stay
	 * null.
	 */
	public GenericClient(String address, String authHeader, List<?> providers) {
		this(address, null, null, authHeader, providers);
	}

	private GenericClient(String address, String username, String password, String authHeader, List<?> providers) {
		this.address = address;
		this.username = username;
		this.password = password;
		this.authHeader = authHeader;
		// Keeps its own mutable copy, so appending extras never changes the caller's list; a null
		// list fails here in the ArrayList copy.
		this.providers = new ArrayList<>(providers);
	}

	/**
	 * Appends to the shared list rather than replacing it, so calling this twice keeps both sets
	 * of providers.
	 */
	public void setExtraProviders(Object ... extraProviders) {
		this.providers.addAll(Arrays.asList(extraProviders));
	}

	public <T> T instance(Class<T> type) {
		return this.instance(type, Collections.emptyList());
	}

	public <T> T instance(Class<T> type, List<Feature> features) {
		JAXRSClientFactoryBean clientFactory = new JAXRSClientFactoryBean();
		clientFactory.setAddress(this.address);
		clientFactory.setServiceClass(type);
		clientFactory.setUsername(this.username);
		clientFactory.setPassword(this.password);
		clientFactory.setProviders(this.providers);
		// Null or empty features leave the factory's default features unchanged.
		if (!CollectionUtils.isEmpty(features)) {
			clientFactory.getFeatures().addAll(features);
		}

		Object client = clientFactory.create();
		// The header is applied to the proxy after create, because the factory itself is only
		// given the username and password.
		if (null != this.authHeader) {
			WebClient.client(client).header("Authorization", this.authHeader);
		}

		return type.cast(client);
	}
}
