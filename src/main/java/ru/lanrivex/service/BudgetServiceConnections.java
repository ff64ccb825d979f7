package ru.lanrivex.service;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;
import org.firebirdsql.pool.FBSimpleDataSource;

import ru.lanrivex.budget.Connection;

/**
 * Класс для соединения с базой данных.
 */
public class BudgetServiceConnections {
    private static final Logger log = Logger.getLogger(BudgetServiceConnections.class);

    /**
     * Both maps are keyed by Connection.getId(); a later entry with an already-used id replaces
     * the earlier one in both maps, so each id resolves to one data source and one descriptor.
     */
    private final Map<Integer, DataSource> dataSources = new HashMap<Integer, DataSource>();
    private final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();


    /**
     * Data sources are created eagerly for every descriptor; an Oracle source that could not be
     * constructed is stored as null, and getConnection then reports it as not found.
     */
    public BudgetServiceConnections(Set<Connection> connections) {
        for (Connection connection : connections) {
            dataSources.put(connection.getId(), createDbConnection(connection));
            this.connections.put(connection.getId(), connection);
        }
    }

    /**
     * Создать соединение с БД.
     *
     * @param connection данные соединения
     * @return соединение с БД
     */
    private DataSource createDbConnection(Connection connection) {
        // The choice of driver rests only on the file extension, compared case-insensitively:
        // "C:\DB\BUDGET.FDB" goes to Firebird, anything else goes to Oracle.
        String database = connection.getDatabase().toLowerCase();
        if (database.endsWith(".gdb") || database.endsWith(".fdb")) {
            return tryConnectToFirebird(connection);
        } else {
            return tryConnectToOracle(connection);
        }
    }

    /**
     * Попробовать соединиться с Firebird.
     *
     * @param connection данные соединения
     * @return соединение с БД
     */
    private DataSource tryConnectToFirebird(Connection connection) {
        FBSimpleDataSource pool = new FBSimpleDataSource();
        pool.setDatabase(getFirebirdConnectionUrl(connection));
        pool.setUserName(connection.getUser());
        pool.setPassword(connection.getPassword());
        pool.setCharSet("cp1251");
        pool.setSqlDialect("3");
        log.info("для подключения " + connection + " будет использоваться Firebird");
        return pool;
    }

    /**
     * Получить строку подключения к Firebird.
     *
     * @param connection данные соединения
     * @return строка подключения
     */
    private String getFirebirdConnectionUrl(Connection connection) {
        String url = connection.getDatabase();
        // A path with at most one colon has no host part, so localhost is prepended: "C:\db\b.fdb"
        // becomes "localhost:C:\db\b.fdb", while "srv:C:\db\b.fdb" is left unchanged.
        if (url.indexOf(':') == url.lastIndexOf(':')) {
            url = "localhost:" + url;
        }
        return url;
    }

    /**
     * Попробовать соединиться с Oracle.
     *
     * @param connection данные соединения
     * @return соединение с БД
     */
    private DataSource tryConnectToOracle(Connection connection) {
        OracleDataSource ods;
        try {
            ods = new OracleDataSource();
        } catch (SQLException e) {
            logSqlException(e);
            // Returning null here leaves the id mapped to null, which getConnection treats the
            // same as an unknown id.
            return null;
        }

        ods.setURL(getOracleConnectionUrl(connection));
        ods.setUser(connection.getUser());
        ods.setPassword(connection.getPassword());
        log.info("для подключения " + connection + " будет использоваться Oracle");
        return ods;
    }

    /**
     * Получить строку подключения к Oracle.
     *
     * @param connection данные соединения
     * @return строка подключения
     */
    private String getOracleConnectionUrl(Connection connection) {
        String db = connection.getDatabase();
        // The database string for Oracle has the form "tns\schema"; only the part before the first
        // backslash goes into the URL, for example "orcl\budget" gives "jdbc:oracle:oci8:@orcl".
        int slashIndex = db.indexOf('\\');
        if (slashIndex == -1) {
            slashIndex = db.length();
        }
        return "jdbc:oracle:oci8:@" + db.substring(0, slashIndex);
    }

    /**
     * Выделить имя схемы в строке подключения к БД.
     *
     * @param connection данные соединения
     * @return текущая схема
     */
    private String getOracleConnectionSchema(Connection connection) {
        String db = connection.getDatabase();
        int slashIndex = db.indexOf('\\');
        if (slashIndex == -1) {
            return "";
        }
        // The schema is the text after the first backslash.
        return db.substring(slashIndex + 1, db.length());
    }

    /**
     * Получить соединение с базой данных.
     *
     * @param connectionId ключ произвольного соединения из набора, переданного в конструкторе
     * @return соединение с базой данных
     */
    public java.sql.Connection getConnection(int connectionId) throws SQLException, Exception {
        DataSource dataSource = dataSources.get(connectionId);
        if (dataSource == null) {
            throw new Exception("не найдено подключение с id = " + connectionId);
        }

        java.sql.Connection db = dataSource.getConnection();
        // The schema is switched only when the driver returns one of these two Oracle connection
        // classes, which are compared by name, and the database string names a schema; Firebird
        // connections are returned as they are. A connection whose switch fails is closed.
        if ("oracle.jdbc.driver.OracleConnection".equals(db.getClass().getName())
                || "oracle.jdbc.driver.T2CConnection".equals(db.getClass().getName())) {
            String schema = getOracleConnectionSchema(connections.get(connectionId));
            try {
                if (schema.length() > 0) {
                    setCurrentSchema(db, schema);
                }
            } catch (SQLException e) {
                db.close();
                throw e;
            }
        }
        return db;
    }

    private void setCurrentSchema(java.sql.Connection connection, String schema) throws SQLException {
        Statement s = null;
        try {
            s = connection.createStatement();
            // The schema name is concatenated directly into the SQL text, so it must be a bare
            // identifier as written in the database string.
            s.execute("alter session set current_schema = " + schema);
            log.info("текущая схема: " + schema);
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (SQLException e) {
                logSqlException(e);
            }
        }
    }

    /**
     * This walks the whole getNextException chain, so drivers that report several chained errors
     * have all of them logged in a single entry.
     */
    public static void logSqlException(SQLException e) {
        StringBuilder sb = new StringBuilder();
        SQLException next = e;
        while (next != null) {
            sb.append(next.getMessage());
            sb.append('\n');
            sb.append(" Error Code: ");
            sb.append(next.getErrorCode());
            sb.append('\n');
            sb.append(" SQL State: ");
            sb.append(next.getSQLState());
            sb.append('\n');
            next = next.getNextException();
        }
        log.error(sb.toString());
    }
}
