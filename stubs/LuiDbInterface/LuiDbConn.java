// Stand-in for the host library class LuiDbInterface.LuiDbConn: one database connection with the
// plug-ins' query helpers and cursors (kept by Integer id), over JDBC. Written from the callers in
// src/main/java/Standard; the paging and LOB methods are for PostgreSQL.
package LuiDbInterface;

import LuiCollection.LuiCollection_2;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import org.postgresql.PGResultSetMetaData;
import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

public class LuiDbConn {

    private static class Cursor {
        Statement st;
        ResultSet rs;
        ArrayList<ColInfo> cols;
        ArrayList<String> row;
    }

    private final Connection conn;
    private final String vendor;
    private final HashMap<Integer, Cursor> cursors = new HashMap<>();
    private int lastCursorId = 0;
    private long lastActivity = System.currentTimeMillis();

    /** With user null the URL alone is used (it may carry user=... itself). */
    public LuiDbConn(String url, String user, String password) throws SQLException {
        conn = user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
        String product = conn.getMetaData().getDatabaseProductName();
        vendor = product.equals("PostgreSQL") ? "PG" : product;
    }

    public Connection getConnection() {
        return conn;
    }

    public String getDBvendor() {
        return vendor;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public boolean isTransaction() throws SQLException {
        if (conn.isWrapperFor(BaseConnection.class)) {
            return conn.unwrap(BaseConnection.class).getTransactionState() != TransactionState.IDLE;
        }
        return !conn.getAutoCommit();
    }

    public void commit() throws SQLException {
        lastActivity = System.currentTimeMillis();
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    // ---------------------------------------------------------------- cursors

    public Integer CursorOpen(String sql) throws SQLException {
        lastActivity = System.currentTimeMillis();
        Cursor c = new Cursor();
        c.st = conn.createStatement();
        try {
            c.rs = c.st.executeQuery(sql);
        } catch (SQLException ex) {
            c.st.close();
            throw ex;
        }
        Integer id = ++lastCursorId;
        cursors.put(id, c);
        return id;
    }

    public int CursorGetCols(Integer cursor) throws SQLException {
        return cursors.get(cursor).rs.getMetaData().getColumnCount();
    }

    /** The select-list columns in order; the same list on every call for one cursor. */
    public ArrayList<ColInfo> CursorGetColsInfo(Integer cursor) throws SQLException {
        Cursor c = cursors.get(cursor);
        if (c.cols == null) {
            c.cols = colsInfo(c.rs.getMetaData());
        }
        return c.cols;
    }

    public boolean CursorNextRow(Integer cursor) throws SQLException {
        Cursor c = cursors.get(cursor);
        if (!c.rs.next()) {
            return false;
        }
        c.row = row(c.rs);
        return true;
    }

    /** The last row read, kept after CursorNextRow has returned false; null before the first. */
    public ArrayList<String> CursorGetRow(Integer cursor) {
        return cursors.get(cursor).row;
    }

    public boolean CursorisOpen(Integer cursor) {
        return cursor != null && cursors.containsKey(cursor);
    }

    public void CursorClose(Integer cursor) throws SQLException {
        Cursor c = cursors.remove(cursor);
        if (c != null) {
            c.st.close();
        }
    }

    public int CursorOpenedCount() {
        return cursors.size();
    }

    // ---------------------------------------------------------------- statements

    /** The first column of the first row; null for SQL NULL, no row, or a statement without rows. */
    public String getSelectResult(String sql) throws SQLException {
        return getSelectResult(sql, 0);
    }

    /** As getSelectResult(sql); n is the most rows the statement fetches, 0 for no limit. */
    public String getSelectResult(String sql, int n) throws SQLException {
        lastActivity = System.currentTimeMillis();
        try (Statement st = conn.createStatement()) {
            st.setMaxRows(n);
            if (!st.execute(sql)) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The first row, empty when there is none. */
    public ArrayList<String> getSelectFirstRowValList(String sql) throws SQLException {
        ArrayList<ArrayList<String>> rows = select(sql, 1);
        return rows.isEmpty() ? new ArrayList<>() : rows.get(0);
    }

    /** The first row by column label as written (e.g. "row$cnt"), empty when there is none. */
    public HashMap<String, String> getSelectFirstRowValMap(String sql) throws SQLException {
        lastActivity = System.currentTimeMillis();
        HashMap<String, String> r = new HashMap<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    r.put(md.getColumnLabel(i), rs.getString(i));
                }
            }
        }
        return r;
    }

    public ArrayList<ArrayList<String>> getSelectAllRowsValList(String sql) throws SQLException {
        return select(sql, 0);
    }

    /** Column 1 -> column 2 of every row, in row order; null when there are no rows. */
    public LuiCollection_2 getSelectAllRowsTwoColsValMap(String sql) throws SQLException {
        ArrayList<ArrayList<String>> rows = select(sql, 0);
        if (rows.isEmpty()) {
            return null;
        }
        LuiCollection_2 r = new LuiCollection_2("");
        for (ArrayList<String> row : rows) {
            r.Add_Element(row.get(0), row.get(1));
        }
        return r;
    }

    /** Runs any statement; the update count, or -1 when it returned rows or none applies. */
    public int executeDML(String sql) throws SQLException {
        lastActivity = System.currentTimeMillis();
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
            return st.getUpdateCount();
        }
    }

    public String NextVal(String sequenceName) throws SQLException {
        lastActivity = System.currentTimeMillis();
        try (PreparedStatement ps = conn.prepareStatement("select nextval(?::regclass)")) {
            ps.setString(1, sequenceName);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getString(1);
            }
        }
    }

    // ---------------------------------------------------------------- paging, conversion

    /** A select-list expression numbering the rows, named alias. */
    public String getOffsetColumn(String alias) {
        return "row_number() over() \"" + alias + "\"";
    }

    /**
     * The statement without its first rowsFetched rows. It skips them with OFFSET rather than by
     * the offset column, whose numbering does not follow an ORDER BY of the same select.
     */
    public String setOffsetClause(String sql, String offsetAlias, String x, int rowsFetched) {
        return sql.replaceFirst("[\\s;]+$", "") + " offset " + rowsFetched;
    }

    /** The value as an SQL expression of type targetType; a CHAR target uses format if given. */
    public String getColumnSQLClause(String value, String luiDataType, String targetType, String format) {
        String lit = value == null ? "null" : "'" + value.replace("'", "''") + "'";
        if ("CHAR".equals(targetType) && format != null && !format.isEmpty() && !"CHAR".equals(luiDataType)) {
            return "to_char(" + lit + "::" + pgType(luiDataType) + ",'" + format.replace("'", "''") + "')";
        }
        return lit + "::" + pgType(targetType);
    }

    // ---------------------------------------------------------------- LOBs (bytea / text)

    /** Binds the file's bytes to the statement's ?. */
    public void saveFileToBlob(String stmt, String file) throws IOException, SQLException {
        byte[] data = Files.readAllBytes(Paths.get(file));
        lastActivity = System.currentTimeMillis();
        try (PreparedStatement ps = conn.prepareStatement(stmt)) {
            ps.setBytes(1, data);
            ps.execute();
        }
    }

    /** Binds the file's UTF-8 text to the statement's ?. */
    public void saveFileToClob(String stmt, String file) throws IOException, SQLException {
        String data = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        lastActivity = System.currentTimeMillis();
        try (PreparedStatement ps = conn.prepareStatement(stmt)) {
            ps.setString(1, data);
            ps.execute();
        }
    }

    /** Writes the one selected column of the first row to the file; no row or NULL gives an empty file. */
    public void readBlobToFile(String stmt, String file) throws IOException, SQLException {
        byte[] data = null;
        lastActivity = System.currentTimeMillis();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(stmt)) {
            if (rs.next()) {
                data = rs.getBytes(1);
            }
        }
        Files.write(Paths.get(file), data == null ? new byte[0] : data);
    }

    public void readClobToFile(String stmt, String file) throws IOException, SQLException {
        String data = null;
        lastActivity = System.currentTimeMillis();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(stmt)) {
            if (rs.next()) {
                data = rs.getString(1);
            }
        }
        Files.write(Paths.get(file), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    /** All rows, or the first max when max > 0. */
    private ArrayList<ArrayList<String>> select(String sql, int max) throws SQLException {
        lastActivity = System.currentTimeMillis();
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        try (Statement st = conn.createStatement()) {
            st.setMaxRows(max);
            try (ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    rows.add(row(rs));
                }
            }
        }
        return rows;
    }

    private static ArrayList<String> row(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        ArrayList<String> r = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            r.add(rs.getString(i));
        }
        return r;
    }

    private static ArrayList<ColInfo> colsInfo(ResultSetMetaData md) throws SQLException {
        PGResultSetMetaData pg = md.isWrapperFor(PGResultSetMetaData.class) ? md.unwrap(PGResultSetMetaData.class) : null;
        ArrayList<ColInfo> r = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            ColInfo c = new ColInfo();
            c.alias = md.getColumnLabel(i);
            c.name = md.getColumnName(i);
            c.columnType = md.getColumnType(i);
            c.columnTypeName = md.getColumnTypeName(i);
            c.columnClassName = md.getColumnClassName(i);
            // PostgreSQL names no table or schema in the plain metadata, only as the "base" ones.
            c.schemaName = pg != null ? pg.getBaseSchemaName(i) : md.getSchemaName(i);
            c.tableName = pg != null ? pg.getBaseTableName(i) : md.getTableName(i);
            c.LuiDATATYPE = luiDataType(c.columnType);
            r.add(c);
        }
        return r;
    }

    private static String luiDataType(int jdbcType) {
        switch (jdbcType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return "NUMBER";
            case Types.DATE:
                return "DATE";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATETIME";
            default:
                return "CHAR";
        }
    }

    private static String pgType(String luiDataType) {
        if ("NUMBER".equals(luiDataType)) return "numeric";
        if ("DATE".equals(luiDataType)) return "date";
        if ("DATETIME".equals(luiDataType)) return "timestamp";
        return "text";
    }
}
