// Stands in for the maker's library class com.belbeno.jdbc.support.SchemaScopedDataSource (a data source whose
// connections work in one schema). Each connection gets `SET search_path TO "<schema>"` (PostgreSQL; the name is a
// quoted identifier, as Flyway writes it) and, since the target may be a pool shared with others, has the search path
// reset when it is closed. Inside a Spring transaction on the target, the transaction's connection is used.
package com.belbeno.jdbc.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DelegatingDataSource;

public class SchemaScopedDataSource extends DelegatingDataSource {

    public SchemaScopedDataSource(final DataSource targetDataSource, final String schema) {
        super(targetDataSource);
        m_schema = Objects.requireNonNull(schema, "The schema must not be null");
    }

    @Override
    public Connection getConnection() throws SQLException {
        final Connection connection = DataSourceUtils.doGetConnection(getTargetDataSource());
        try {
            execute(connection, "SET search_path TO \"" + m_schema.replace("\"", "\"\"") + "\"");
        } catch (SQLException | RuntimeException e) {
            DataSourceUtils.doReleaseConnection(connection, getTargetDataSource());
            throw e;
        }
        return (Connection)Proxy.newProxyInstance(SchemaScopedDataSource.class.getClassLoader(),
            new Class<?>[] {Connection.class}, new ResetOnClose(connection, getTargetDataSource()));
    }

    private static void execute(final Connection connection, final String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Resets the search path before the connection goes back to the target (or to its transaction), unless the connection is already closed
     * or its transaction has failed (then the target discards or rolls back the session anyway).
     */
    private static class ResetOnClose implements InvocationHandler {

        ResetOnClose(final Connection connection, final DataSource target) {
            m_connection = connection;
            m_target = target;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                try {
                    if (!m_connection.isClosed()) {
                        execute(m_connection, "RESET search_path");
                    }
                } catch (SQLException ignored) {
                    // a failed transaction refuses the reset; closing is what matters here
                } finally {
                    DataSourceUtils.doReleaseConnection(m_connection, m_target);
                }
                return null;
            }
            if ("equals".equals(method.getName()) && method.getParameterCount() == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) {
                return System.identityHashCode(proxy);
            }
            if ("unwrap".equals(method.getName()) || "isWrapperFor".equals(method.getName())) {
                if (((Class<?>)args[0]).isInstance(proxy)) {
                    return "unwrap".equals(method.getName()) ? proxy : Boolean.TRUE;
                }
            }
            try {
                return method.invoke(m_connection, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        private final Connection m_connection;
        private final DataSource m_target;
    }

    private final String m_schema;
}
