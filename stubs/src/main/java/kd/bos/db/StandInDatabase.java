/*
 * Stand-in for the platform's database (not a platform type): one embedded H2 database in memory,
 * shared by the whole process, whose tables are made from the entity metadata files
 * (src/main/resources/metadata/, read by kd.bos.entity.StandInMetadataReader). Each entity gives
 * its table (key fid) and one table per entry (key fentryid, fid pointing to the owner, fseq);
 * columns as StandInValues lists them. Entities that name the same table share it, with the union
 * of their columns. Data is loaded with runSqlFile / runSql: a SQL script of inserts against these
 * tables (flags as '1'/'0', dates as '2024-01-31', references as the referenced fid).
 * The tables are made on first use; reset() drops everything and makes them anew.
 * All statements run one at a time on the shared connection.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.StandInMetadataReader;

public final class StandInDatabase {

    public static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1";

    private static Connection connection;
    private static boolean tablesMade;

    private StandInDatabase() {
    }

    /** Reads a result set; called while the statement is open. */
    @FunctionalInterface
    public interface ResultSetReader<T> {
        T read(ResultSet resultSet) throws SQLException;
    }

    /** The shared connection; the tables are made on first use. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL);
            }
            if (!tablesMade) {
                makeTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the stand-in database " + URL, e);
        }
    }

    /** Drops all tables and data, then makes the tables from the metadata anew (empty). */
    public static synchronized void reset() {
        tablesMade = false;
        getConnection();
    }

    /** Runs a script of SQL statements separated by ';' (H2 syntax, -- comments allowed). */
    public static synchronized void runSql(String sql) {
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("Stand-in database script failed: " + e.getMessage(), e);
        }
    }

    /** Runs the SQL script in that file (UTF-8). */
    public static void runSqlFile(Path file) {
        String sql;
        try {
            sql = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        runSql(sql);
    }

    /** Runs a query with its parameters bound in order and hands the result to the reader. */
    public static synchronized <T> T query(String sql, List<?> params, ResultSetReader<T> reader) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return reader.read(resultSet);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Stand-in database query failed: " + e.getMessage() + "\nSQL: " + sql
                    + "\nparameters: " + params, e);
        }
    }

    private static void bind(PreparedStatement statement, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, StandInValues.toJdbc(params.get(i)));
        }
    }

    private static void makeTables() throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String entityName : StandInMetadataReader.entityNames()) {
            collectTable(EntityMetadataCache.getDataEntityType(entityName), null, tables);
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table.getKey()).append(" (");
                boolean first = true;
                for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                    if (!first) {
                        ddl.append(", ");
                    }
                    first = false;
                    ddl.append(column.getKey()).append(' ').append(column.getValue());
                }
                statement.execute(ddl.append(')').toString());
            }
        }
        tablesMade = true;
    }

    private static String keyType(DynamicProperty key) {
        return "string".equals(key.getStoreType()) ? "VARCHAR" : "BIGINT";
    }

    /** Adds the columns of the type's table (and of its entries' tables) to tables. */
    private static void collectTable(DynamicObjectType type, String ownerKeyColumn,
            Map<String, Map<String, String>> tables) {
        Map<String, String> columns = tables.computeIfAbsent(type.getAlias().toLowerCase(Locale.ROOT),
                k -> new LinkedHashMap<>());
        DynamicProperty key = type.getPrimaryKey();
        columns.putIfAbsent(key.getAlias().toLowerCase(Locale.ROOT), keyType(key) + " NOT NULL PRIMARY KEY");
        if (ownerKeyColumn != null) {
            columns.putIfAbsent(ownerKeyColumn, keyType(type.getParent().getPrimaryKey()));
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isPrimaryKey()) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                collectTable(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), "fid",
                        tables);
            } else if (property.getAlias().equalsIgnoreCase(key.getAlias())) {
                // A property stored in the key column makes the key one that rows share
                // (gl_assist_bd: the rows of an assist group carry the group id as fid).
                columns.put(key.getAlias().toLowerCase(Locale.ROOT), keyType(key) + " NOT NULL");
            } else {
                columns.putIfAbsent(property.getAlias().toLowerCase(Locale.ROOT), StandInValues.sqlType(property));
            }
        }
    }
}
