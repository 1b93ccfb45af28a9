// Stands in for the maker's library class com.belbeno.spring.jdbc.mapper.StringRowMapper (reads one text column).
package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class StringRowMapper implements RowMapper<String> {

    public StringRowMapper(final String columnName) {
        m_columnName = columnName;
    }

    @Override
    public String mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
        return resultSet.getString(m_columnName);
    }

    private final String m_columnName;
}
