// Stand-in for the host platform's database access: JDBC to one in-memory H2 database, whose
// tables are created from calx-schema.sql on first use. Every route goes to that database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public final class DB {
    private static Connection connection;

    private DB() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:calx;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/calx-schema.sql"); Statement st = connection.createStatement()) {
                for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!ddl.isBlank()) {
                        st.execute(ddl);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : v);
        }
    }

    /** Starts a transaction: statements are kept until end is called. */
    public static synchronized void begin() {
        // All transactions share the one connection, so a begin inside an open transaction starts
        // no separate one, and the first end then commits or rolls back every statement since the
        // outer begin. A requires-new transaction on the platform, by contrast, runs apart from
        // the transaction around it.
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Commits the transaction, or rolls it back, and goes back to committing each statement. */
    public static synchronized void end(boolean rollback) {
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        try (PreparedStatement ps = connection().prepareStatement(sql.getSql())) {
            bind(ps, sql.getParams());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] names = new String[meta.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = meta.getColumnLabel(i + 1).toLowerCase();
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 0; i < names.length; i++) {
                        row.put(names[i], rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return new DataSet(names, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
