/*
 * Part of the database stand-in (see StandinDriver): one connection. The JDBC objects handed out
 * are proxies over H2's, so that every statement passes the vendor's Dialect first.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps an H2 connection in a Connection proxy that sends each statement and metadata call through
 * the Dialect. SQL is either carried out by a Dialect.Call that the dialect intercepts, or
 * rewritten by the dialect before H2 prepares it. SQLExceptions from H2 are translated by the
 * dialect before they reach the caller.
 */
public class Session {

    private final Dialect dialect;
    private final Connection h2;
    private final String url;
    private final String user;
    private final Connection proxy;

    Session(Dialect dialect, Connection h2, String url, String user) {
        this.dialect = dialect;
        this.h2 = h2;
        this.url = url;
        this.user = user;
        this.proxy = (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Connection.class },
                this::connectionCall);
    }

    /**
     * H2's own connection, for the stand-in's work.
     */
    public Connection h2() {
        return h2;
    }

    public Connection proxy() {
        return proxy;
    }

    public String getUser() {
        return user;
    }

    /**
     * Records what has no effect here, with the values bound to it.
     */
    public void log(String what, List<Object> binds) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("INSERT INTO STANDIN_LOG(WHAT, BINDS) VALUES (?, ?)")) {
            ps.setString(1, what);
            ps.setString(2, binds == null ? null : binds.toString());
            ps.executeUpdate();
        }
    }

    private Object invoke(Object target, Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SQLException) {
                throw dialect.translate((SQLException) e.getCause());
            }
            throw e.getCause();
        }
    }

    private Object connectionCall(Object p, Method m, Object[] args) throws Throwable {
        switch (m.getName()) {
        case "createStatement":
            return statement(Statement.class, (Statement) invoke(h2, m, args), null, null);
        case "prepareStatement":
        case "prepareCall": {
            String sql = (String) args[0];
            Dialect.Call call = dialect.intercept(this, sql);
            Class<?> type = m.getName().equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
            if (call != null) {
                return statement(type, null, sql, call);
            }
            Object[] rewritten = args.clone();
            rewritten[0] = dialect.rewrite(sql);
            return statement(type, (Statement) invoke(h2, m, rewritten), sql, null);
        }
        case "rollback":
            // When the dialect ignores rollback, rollback(Savepoint) does nothing here, whereas
            // JDBC rolls back to that savepoint; plain rollback() has null args and always reaches
            // H2.
            return args != null && dialect.ignoresRollback(this) ? null : invoke(h2, m, args);
        case "getCatalog":
            return dialect.catalog(this);
        case "nativeSQL":
            return dialect.rewrite((String) args[0]);
        case "getMetaData": {
            DatabaseMetaData md = h2.getMetaData();
            return Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                    (q, mm, a) -> metaDataCall(md, mm, a));
        }
        default:
            return invoke(h2, m, args);
        }
    }

    private Object metaDataCall(DatabaseMetaData md, Method m, Object[] args) throws Throwable {
        switch (m.getName()) {
        case "getDatabaseProductName":
            return dialect.productName();
        case "getDatabaseProductVersion":
            return dialect.productVersion();
        case "getDatabaseMajorVersion":
            return Integer.parseInt(dialect.productVersion().split("\\.")[0]);
        case "getURL":
            return url;
        case "getUserName":
            return user;
        case "getConnection":
            return proxy;
        default: {
            ResultSet own = dialect.metaData(this, m.getName(), args);
            return own != null ? own : invoke(md, m, args);
        }
        }
    }

    private Statement statement(Class<?> type, Statement target, String sql, Dialect.Call call) {
        StatementCall handler = new StatementCall(target, sql, call);
        return (Statement) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * A statement: H2's (target), or one the dialect carries out (call).
     */
    private class StatementCall implements InvocationHandler {
        private final Statement target;
        private final String sql;
        private Dialect.Call call;
        private final List<Object> params = new ArrayList<>();
        private final Map<Integer, Object> out = new HashMap<>();
        private Object result;
        private boolean closed = false;
        private boolean wasNull = false;

        StatementCall(Statement target, String sql, Dialect.Call call) {
            this.target = target;
            this.sql = sql;
            this.call = call;
        }

        private Object run(Dialect.Call c, List<Object> values, String method) throws SQLException {
            out.clear();
            result = c.run(values, out);
            switch (method) {
            case "execute":
                return result instanceof ResultSet;
            case "executeQuery":
                if (!(result instanceof ResultSet)) {
                    throw new SQLException("Not a query: " + sql);
                }
                return result;
            case "executeLargeUpdate":
                return result instanceof Integer ? ((Integer) result).longValue() : 0L;
            default:
                return result instanceof Integer ? result : 0;
            }
        }

        @Override
        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            boolean indexed = args != null && args.length >= 1 && args[0] instanceof Integer;
            if (name.startsWith("set") && indexed && args.length >= 2) {
                int idx = (Integer) args[0];
                while (params.size() < idx) {
                    params.add(null);
                }
                params.set(idx - 1, name.equals("setNull") ? null : args[1]);
                if (call != null) {
                    return null;
                }
            }
            if (name.equals("clearParameters")) {
                params.clear();
            }
            if (name.startsWith("execute") || name.equals("addBatch")) {
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    String s = (String) args[0];
                    Dialect.Call c = dialect.intercept(Session.this, s);
                    if (c != null) {
                        return run(c, new ArrayList<>(), name);
                    }
                    args = args.clone();
                    args[0] = dialect.rewrite(s);
                } else if (call != null) {
                    return run(call, new ArrayList<>(params), name);
                }
            }
            if (name.equals("getConnection")) {
                return proxy;
            }
            if (call == null) {
                return Session.this.invoke(target, m, args);
            }
            // a statement the dialect carries out
            if (m.getDeclaringClass() == CallableStatement.class && name.startsWith("get") && indexed) {
                Object v = out.get(args[0]);
                wasNull = v == null;
                return convert(v, m.getReturnType());
            }
            switch (name) {
            case "wasNull":
                return wasNull;
            case "getResultSet":
                return result instanceof ResultSet ? result : null;
            case "getUpdateCount":
                return result instanceof Integer ? result : -1;
            case "close":
                // For a dialect-run statement, close only sets a flag, and later execute calls
                // still run, whereas JDBC throws on a closed statement.
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "getParameterMetaData":
                // JDBC describes the parameters here, but a statement the dialect carries out
                // throws instead.
                throw new SQLException("No parameter metadata for a statement the stand-in carries out");
            default:
                // Any other method on a dialect-run statement is not carried out and returns the
                // default for its return type (null, zero or false), so a call such as setMaxRows
                // has no effect, unlike JDBC.
                return convert(null, m.getReturnType());
            }
        }
    }

    static Object convert(Object v, Class<?> type) {
        if (type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return v != null && (v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString()));
        }
        if (type.isPrimitive()) {
            Number n = v == null ? 0 : (v instanceof Number ? (Number) v : new BigDecimal(v.toString()));
            if (type == int.class) {
                return n.intValue();
            } else if (type == long.class) {
                return n.longValue();
            } else if (type == double.class) {
                return n.doubleValue();
            } else if (type == short.class) {
                return n.shortValue();
            }
            return n.floatValue();
        }
        if (v == null) {
            return null;
        }
        if (type == String.class) {
            return v.toString();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        return type.isInstance(v) ? v : null;
    }
}
