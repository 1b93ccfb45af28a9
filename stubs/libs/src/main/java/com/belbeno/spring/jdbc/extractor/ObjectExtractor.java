// Stands in for the maker's library class com.belbeno.spring.jdbc.extractor.ObjectExtractor (reads the first row of a
// result, if any).
package com.belbeno.spring.jdbc.extractor;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class ObjectExtractor<T> implements ResultSetExtractor<T> {

    public ObjectExtractor(final RowMapper<T> rowMapper) {
        m_rowMapper = rowMapper;
    }

    /**
     * @return the first row mapped by the row mapper, or null when the result has no rows
     */
    @Override
    public T extractData(final ResultSet resultSet) throws SQLException {
        return resultSet.next() ? m_rowMapper.mapRow(resultSet, 0) : null;
    }

    private final RowMapper<T> m_rowMapper;
}
