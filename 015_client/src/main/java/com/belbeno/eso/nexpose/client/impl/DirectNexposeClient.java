/*
 * Hands out one service client per SPI area, each built over the same connection details supplied
 * at construction. Every getter builds a fresh client on each call, so nothing is cached between
 * calls apart from the shared details object.
 */
package com.belbeno.eso.nexpose.client.impl;

import com.belbeno.eso.nexpose.client.api.INexposeClient;
import com.belbeno.eso.nexpose.client.api.connection.NexposeClientConnectionDetails;
import com.belbeno.eso.nexpose.client.api.service.IAssetGroupServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IAssetServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IDiscoveryServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IScanServiceClient;
import com.belbeno.eso.nexpose.client.api.service.ISiteServiceClient;
import com.belbeno.eso.nexpose.client.api.service.ITagServiceClient;
import com.belbeno.eso.nexpose.client.api.service.IVulnerabilityServiceClient;

import java.util.Objects;

public class DirectNexposeClient implements INexposeClient {

	private final NexposeClientConnectionDetails m_nexposeClientConnectionDetails;

	public DirectNexposeClient(NexposeClientConnectionDetails nexposeClientConnectionDetails) {
		// Rejecting null here, with a message, stops it before any service client is built from
		// it.
		m_nexposeClientConnectionDetails = Objects.requireNonNull(nexposeClientConnectionDetails, "The connection details can not be null");
	}

	@Override
	public IAssetServiceClient getAssetServiceClient() {
		// A new client is made on every call, so callers that want to reuse one must keep the
		// returned instance.
		return new DirectAssetServiceClient(m_nexposeClientConnectionDetails);
	}
	
	@Override
	public IAssetGroupServiceClient getAssetGroupServiceClient() {
		return new DirectAssetGroupServiceClient(m_nexposeClientConnectionDetails);
	}
	
	@Override
	public IDiscoveryServiceClient getDiscoveryServiceClient() {
		return new DirectDiscoveryServiceClient(m_nexposeClientConnectionDetails);
	}

	@Override
	public ITagServiceClient getTagServiceClient() {
		return new DirectTagServiceClient(m_nexposeClientConnectionDetails);
	}

	@Override
	public IScanServiceClient getScanServiceClient() {
		return new DirectScanServiceClient(m_nexposeClientConnectionDetails);
	}

	@Override
	public ISiteServiceClient getSiteServiceClient() {
		return new DirectSiteServiceClient(m_nexposeClientConnectionDetails);
	}

	@Override
	public IVulnerabilityServiceClient getVulnerabilityServiceClient() {
		return new DirectVulnerabilityServiceClient(m_nexposeClientConnectionDetails);
	}

}
