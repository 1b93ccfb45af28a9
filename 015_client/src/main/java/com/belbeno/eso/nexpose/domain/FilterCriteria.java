/*
 * One filter condition, made of a field name, its type and a FilterOperation, passed in a set to
 * ISPIDiscoveryService.getDiscoveredAssetsSummary. Equality runs down into FilterOperation, so the
 * set drops a criterion only when its field, type, operator and every value match an existing one.
 */
package com.belbeno.eso.nexpose.domain;

import java.util.Objects;

/**
 * One condition on a field of the discovered assets, e.g. TIME_LAST_SEEN (of type "DATE") on or
 * after a date.
 */
public class FilterCriteria {

    /**
     * @param field The field name
     * @param type The field's type, "STRING" or "DATE"
     * @param operation The operator and operands
     */
    public FilterCriteria(final String field, final String type, final FilterOperation operation) {
        // Stored as passed, with no checks, so an unknown field or an undocumented type reaches
        // the console unchanged.
        m_field = field;
        m_type = type;
        m_operation = operation;
    }

    public String getField() {
        return m_field;
    }

    public String getType() {
        return m_type;
    }

    public FilterOperation getOperation() {
        return m_operation;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        final FilterCriteria that = (FilterCriteria) object;
        // Compares the operation through FilterOperation.equals. For example, two criteria with
        // the same field, type and operator and the values ["a"] are equal, and a HashSet keeps
        // only one of them.
        return Objects.equals(m_field, that.m_field) &&
               Objects.equals(m_type, that.m_type) &&
               Objects.equals(m_operation, that.m_operation);
    }

    @Override
    public int hashCode() {
        // Depends on the operation's hash, which in turn hashes its value list. Changing that list
        // after the criterion is in a set leaves the criterion in the wrong bucket.
        return Objects.hash(m_field, m_type, m_operation);
    }

    private final String m_field;
    private final String m_type;
    private final FilterOperation m_operation;
}
