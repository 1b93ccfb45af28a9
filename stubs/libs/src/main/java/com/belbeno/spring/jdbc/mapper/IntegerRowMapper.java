// Stands in for the maker's library class com.belbeno.spring.jdbc.mapper.IntegerRowMapper (reads one integer column).
package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntegerRowMapper implements RowMapper<Integer> {

    public IntegerRowMapper(final String columnName) {
        m_columnName = columnName;
    }

    /**
     * @return the column's value, or null when it is SQL NULL
     */
    @Override
    public Integer mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
        final int value = resultSet.getInt(m_columnName);
        return resultSet.wasNull() ? null : value;
    }

    private final String m_columnName;
}
