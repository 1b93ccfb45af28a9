/*
 * Describes an integration type by its required name, an optional display name and the entity
 * qualifiers it consumes and produces. Equality, hashing and the string form all ignore the
 * display name.
 */
package com.belbeno.integration.type;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.belbeno.eso.domain.model.EntityQualifier;

import java.util.Objects;

/**
 * The information of an integration type: its name, display name and the entities it consumes and produces.
 *
 */
public class IntegrationTypeInfo {

    private final String m_integrationTypeName;
    private final EntityQualifier m_consumes;
    private final EntityQualifier m_produces;
    private final String m_displayName;

    /**
     * Only the name is checked; display name and qualifiers may be null.
     */
    public IntegrationTypeInfo(
            @JsonProperty("integrationType") String integrationType,
            @JsonProperty("displayName") String displayName,
            @JsonProperty("consumes") EntityQualifier consumes,
            @JsonProperty("produces") EntityQualifier produces) {
        m_integrationTypeName = Objects.requireNonNull(integrationType,
                "Integration type name must be provided");
        m_displayName = displayName;
        m_consumes = consumes;
        m_produces = produces;
    }

    /**
     * Leaves the display name null, so getDisplayName returns null for infos built this way.
     */
    public IntegrationTypeInfo(String integrationType, EntityQualifier consumes, EntityQualifier produces) {
        m_integrationTypeName = Objects.requireNonNull(integrationType,
                "Integration type name must be provided");
        m_displayName = null;
        m_consumes = consumes;
        m_produces = produces;
    }

    /**
     * Serialized under integrationType, the same key the annotated constructor reads, instead of a
     * key taken from the getter name.
     */
    @JsonProperty("integrationType")
    public String getIntegrationTypeName() {
        return m_integrationTypeName;
    }

    public EntityQualifier getConsumes() {
        return m_consumes;
    }

    public EntityQualifier getProduces() {
        return m_produces;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so null is rejected before the identity check.
        if (!(obj instanceof IntegrationTypeInfo)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        IntegrationTypeInfo other = (IntegrationTypeInfo) obj;
        // Two infos that differ only in display name are equal, which matches hashCode.
        return Objects.equals(m_integrationTypeName, other.m_integrationTypeName)
                && Objects.equals(m_consumes, other.m_consumes)
                && Objects.equals(m_produces, other.m_produces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_integrationTypeName, m_consumes, m_produces);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", m_integrationTypeName)
                .add("consumes", m_consumes)
                .add("produces", m_produces)
                .toString();
    }

}
