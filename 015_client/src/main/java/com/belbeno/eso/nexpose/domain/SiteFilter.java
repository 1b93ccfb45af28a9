/*
 * Mutable set of options for ISPISiteService.retrieveSites: four include flags and an optional
 * discovery connection id. Each setter returns this, so a filter can be built in one expression,
 * e.g. new SiteFilter().setIncludeDynamicSites(true).setDiscoveryConfigId(7L). Flags that are not
 * set keep Java's default of false, and the id stays null unless set.
 */
package com.belbeno.eso.nexpose.domain;

/**
 * Which sites to list. Sites of a kind whose include flag is not set are left out; ordinary sites
 * are always listed. A discovery connection limits the list only when one is set.
 */
public class SiteFilter {

    public boolean isIncludeDiscoveryOnly() {
        return m_includeDiscoveryOnly;
    }

    /**
     * Changes this object and returns the same object, not a copy, so every holder of a shared
     * filter sees the change.
     */
    public SiteFilter setIncludeDiscoveryOnly(final boolean includeDiscoveryOnly) {
        m_includeDiscoveryOnly = includeDiscoveryOnly;
        return this;
    }

    public boolean isIncludeDynamicSites() {
        return m_includeDynamicSites;
    }

    public SiteFilter setIncludeDynamicSites(final boolean includeDynamicSites) {
        m_includeDynamicSites = includeDynamicSites;
        return this;
    }

    public boolean isIncludeHostedEngine() {
        return m_includeHostedEngine;
    }

    public SiteFilter setIncludeHostedEngine(final boolean includeHostedEngine) {
        m_includeHostedEngine = includeHostedEngine;
        return this;
    }

    public boolean isIncludeAgentSite() {
        return m_includeAgentSite;
    }

    public SiteFilter setIncludeAgentSite(final boolean includeAgentSite) {
        m_includeAgentSite = includeAgentSite;
        return this;
    }

    /**
     * Boxed so that null can mean no connection was chosen. Unboxing it to a long without a null
     * check throws a NullPointerException.
     */
    public Long getDiscoveryConfigId() {
        return m_discoveryConfigId;
    }

    /**
     * @param discoveryConfigId Only sites fed by this discovery connection; null for any
     */
    public SiteFilter setDiscoveryConfigId(final Long discoveryConfigId) {
        m_discoveryConfigId = discoveryConfigId;
        return this;
    }

    private boolean m_includeDiscoveryOnly;
    private boolean m_includeDynamicSites;
    private boolean m_includeHostedEngine;
    private boolean m_includeAgentSite;
    private Long m_discoveryConfigId;
}
