// Stands in for the maker's library class com.belbeno.spring.jdbc.query.parameters.Parameters (named SQL parameters);
// Spring's MapSqlParameterSource does the work. Values without a declared SQL type (UUID, String, Integer, Boolean,
// java.util.Date) are bound by Spring's StatementCreatorUtils, which passes a UUID to setObject, so the PostgreSQL
// driver binds it to a uuid column.
package com.belbeno.spring.jdbc.query.parameters;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class Parameters extends MapSqlParameterSource {

    /**
     * @return a new, empty set of parameters to fill with {@link #set(String, Object)}
     */
    public static Parameters params() {
        return new Parameters();
    }

    /**
     * @return a new, empty set of parameters for a query that takes none
     */
    public static Parameters noParams() {
        return new Parameters();
    }

    /**
     * Adds or replaces the named parameter.
     *
     * @return this, for chaining
     */
    public Parameters set(final String name, final Object value) {
        addValue(name, value);
        return this;
    }
}
