/*
 * Pairs an operator name with its ordered list of operand strings and is held inside a
 * FilterCriteria. Equality and hashing cover both parts, so sets of criteria compare operations by
 * content.
 */
package com.belbeno.eso.nexpose.domain;

import java.util.List;
import java.util.Objects;

/**
 * An operator and its operands, e.g. "ON_OR_AFTER" with one date.
 */
public class FilterOperation {

    public FilterOperation(final String operator, final List<String> values) {
        m_operator = operator;
        // The list is kept as passed, not copied, so a caller that changes it later also changes
        // this operation and its hash.
        m_values = values;
    }

    public String getOperator() {
        return m_operator;
    }

    public List<String> getValues() {
        return m_values;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        final FilterOperation that = (FilterOperation) object;
        // List equality depends on order: the values ["a", "b"] and ["b", "a"] make two different
        // operations.
        return Objects.equals(m_operator, that.m_operator) &&
               Objects.equals(m_values, that.m_values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_operator, m_values);
    }

    private final String m_operator;
    private final List<String> m_values;
}
