package com.belbeno.integration.service.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.integration.type.IntegrationTypeInfo;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Contains the information about a running service
 *
 */
public class IntegrationServiceInfo {

	/**
	 * Create a new instance of ServiceInfo.
	 *
	 * @param serviceName
	 * 		for the source
	 * @param displayName
	 * 		for the source.
	 * @param integrationTypeInfos
	 *      for this particular source, a source may provide for more than one type.
	 * @param supportsMultitenant
	 *      whether this service supports multitenancy
	 */
	public IntegrationServiceInfo(@JsonProperty("serviceName") final String serviceName,
								  @JsonProperty("displayName") final String displayName,
								  @JsonProperty("integrationTypeInfos") final Collection<IntegrationTypeInfo> integrationTypeInfos,
								  @JsonProperty("supportsMultitenant") final boolean supportsMultitenant) {
		// The collection is stored without copying, so later changes by the caller show through
		// the getter and alter equality.
		m_serviceName = serviceName;
		m_displayName = displayName;
		m_integrationTypeInfos = integrationTypeInfos;
		m_supportsMultitenant = supportsMultitenant;
	}

	/**
	 * Get the name of the service.
	 *
	 * @return the service name
	 */
	public String getServiceName() {
		return m_serviceName;
	}

	/**
	 * Get the display name of the service.
	 *
	 * @return the display name
	 */
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * Gets the collection of IntegrationTypeInfo.
	 *
	 * @return the collection of IntegrationTypeInfo
	 */
	public Collection<IntegrationTypeInfo> getIntegrationTypeInfos() {
		return m_integrationTypeInfos;
	}

	/**
	 * Whether this service supports multiple tenants.
	 *
	 * @return true if supports multitenant, else false
	 */
	public boolean supportsMultitenant() {
		return m_supportsMultitenant;
	}
	@Override
	public boolean equals(final Object o) {
		// instanceof is false for null, so equals(null) returns false before the identity check.
		if (!(o instanceof IntegrationServiceInfo)) {
			return false;
		}
		if (o == this) {
			return true;
		}
		// Only serviceName and the type infos take part. displayName and supportsMultitenant are
		// ignored, so infos differing only there are equal. Copying into HashSet drops order and
		// duplicates: [A, A, B] equals [B, A]. This relies on IntegrationTypeInfo's own equals and
		// hashCode. The collection must be non-null here, because HashSet's copy constructor
		// throws on null.
		final IntegrationServiceInfo other = (IntegrationServiceInfo) o;

		// treat as sets to be order-agnostic
		return new EqualsBuilder()
			.append(m_serviceName, other.m_serviceName)
			.append(new HashSet<>(m_integrationTypeInfos), new HashSet<>(other.m_integrationTypeInfos))
			.build();
	}

	/**
	 * This must use the same fields and set view as equals to keep the hashCode contract.
	 */
	@Override
	public int hashCode() {
		// treat as sets to be order-agnostic
		return new HashCodeBuilder()
			.append(m_serviceName)
			.append(new HashSet<>(m_integrationTypeInfos))
			.build();
	}

	private final String m_serviceName;
	private final String m_displayName;
	private final Collection<IntegrationTypeInfo> m_integrationTypeInfos;
	private final boolean m_supportsMultitenant;
}
