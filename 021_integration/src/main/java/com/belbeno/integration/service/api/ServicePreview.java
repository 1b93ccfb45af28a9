/*
 * Collects a preview of assets as rows of hostname, IP address and operating system, plus a map
 * from each of those three column keys to a display label. The use methods return this, so label
 * setup can be chained before rows are added with addPreviewAsset. Both collections are returned
 * directly, not copied.
 */
package com.belbeno.integration.service.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServicePreview {

	/**
	 * Calling a use method again for the same key replaces the earlier label, since the map holds
	 * one value per key.
	 */
	public ServicePreview useHostname(String displayName) {
		m_labelsAndDisplayNames.put(HOSTNAME, displayName);
		return this;
	}

	public ServicePreview useIPAddress(String displayName) {
		m_labelsAndDisplayNames.put(IP_ADDRESS, displayName);
		return this;
	}

	public ServicePreview useOperatingSystem(String displayName) {
		m_labelsAndDisplayNames.put(OPERATING_SYSTEM, displayName);
		return this;
	}

	public void addPreviewAsset(String hostname, String ipAddress, String operatingSystem) {
		m_previewAssets.add(new PreviewAsset(hostname, ipAddress, operatingSystem));
	}

	public Map<String, String> getLabelsAndDisplayNames() {
		return m_labelsAndDisplayNames;
	}

	public List<PreviewAsset> getPreviewAssets() {
		return m_previewAssets;
	}

	/**
	 * NON_EMPTY makes Jackson leave out null or empty-string fields when it writes a row. The
	 * constructor's JsonProperty names let Jackson rebuild a row from the same keys.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public static class PreviewAsset {
		public PreviewAsset(@JsonProperty(HOSTNAME) final String hostname,
							@JsonProperty(IP_ADDRESS) final String ipAddress,
							@JsonProperty(OPERATING_SYSTEM) final String operatingSystem) {

			m_hostname = hostname;
			m_ipAddress = ipAddress;
			m_operatingSystem = operatingSystem;
		}

		public String getHostname() {
			return m_hostname;
		}

		@JsonProperty(IP_ADDRESS)
		public String getIPAddress() {
			return m_ipAddress;
		}

		public String getOperatingSystem() {
			return m_operatingSystem;
		}

		private final String m_hostname;
		private final String m_ipAddress;
		private final String m_operatingSystem;
	}

	private Map<String, String> m_labelsAndDisplayNames = new HashMap<>();
	private List<PreviewAsset> m_previewAssets = new ArrayList<>();
	private static final String HOSTNAME = "hostname";
	private static final String IP_ADDRESS = "ipAddress";
	private static final String OPERATING_SYSTEM = "operatingSystem";
}
