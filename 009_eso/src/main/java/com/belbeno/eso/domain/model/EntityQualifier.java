/*
 * Immutable pair of an entity type and a disposition, both required to be non-null, which Jackson
 * can create from the JSON fields entityType and entityDisposition. Equality and hashing both use
 * the two fields, so instances work as keys in hash-based collections.
 */
package com.belbeno.eso.domain.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EntityQualifier
{
    public EntityQualifier (@JsonProperty("entityType") String entityType,
                            @JsonProperty("entityDisposition") String entityDisposition)
    {
        m_entityType = Objects.requireNonNull ( entityType, "The entityType must not be null" );
        m_entityDisposition = Objects.requireNonNull ( entityDisposition, "The entityDisposition must not be null" );
    }

    public String getEntityType ()
    {
        return m_entityType;
    }

    public String getEntityDisposition ()
    {
        return m_entityDisposition;
    }

    @Override
    public int hashCode ()
    {
        return new HashCodeBuilder ()
                .append ( m_entityType )
                .append ( m_entityDisposition )
                .build ();
    }

    /**
     * Instances of subclasses can compare equal to an EntityQualifier, since the check uses
     * instanceof rather than comparing classes.
     */
    @Override
    public boolean equals (Object obj)
    {
        if ( obj == this )
        {
            return true;
        }
        if ( !(obj instanceof EntityQualifier) )
        {
            return false;
        }

        EntityQualifier other = (EntityQualifier) obj;

        return new EqualsBuilder ()
                .append ( m_entityType, other.m_entityType )
                .append ( m_entityDisposition, other.m_entityDisposition )
                .build ();
    }

    /**
     * The disposition is shown under the label "disposition", not under its JSON field name.
     */
    @Override
    public String toString ()
    {
        return MoreObjects.toStringHelper ( this )
                .add ( "entityType", m_entityType )
                .add ( "disposition", m_entityDisposition )
                .toString ();
    }


    private final String m_entityType;
    private final String m_entityDisposition;
}
