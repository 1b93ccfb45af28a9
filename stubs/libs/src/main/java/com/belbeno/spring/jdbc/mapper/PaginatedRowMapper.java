// Stands in for the maker's library class com.belbeno.spring.jdbc.mapper.PaginatedRowMapper (maps the rows of a page
// for QueryExecutor.queryForPage); callers implement processRow.
package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public abstract class PaginatedRowMapper<T> implements RowMapper<T> {

    /**
     * Maps the current row of the result set.
     */
    public abstract T processRow(ResultSet resultSet) throws SQLException;

    @Override
    public T mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
        return processRow(resultSet);
    }
}
