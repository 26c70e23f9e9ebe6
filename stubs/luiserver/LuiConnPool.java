// Stand-in for the host's connection pool: hands out and takes back connections to one database.
package luiserver;

import LuiDbInterface.LuiDbConn;
import java.sql.SQLException;
import java.util.ArrayDeque;

public class LuiConnPool {
    private final String url, user, password, schema;
    private final ArrayDeque<LuiDbConn> free = new ArrayDeque<>();

    public LuiConnPool(String url, String user, String password, String schema) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.schema = schema;
    }

    public LuiDbConn GetFree(Object locale, String langCode, String appCode, String sessionId, String user)
            throws SQLException {
        LuiDbConn lc = free.poll();
        if (lc != null) return lc;
        lc = new LuiDbConn(url, this.user, password);
        if (schema != null && !schema.isEmpty()) lc.getConnection().setSchema(schema);
        return lc;
    }

    public void SetFree(LuiDbConn lc) {
        // a connection given back twice is kept once
        if (lc != null && !free.contains(lc)) free.push(lc);
    }

    /** Closes the connections the pool holds. */
    void close() throws SQLException {
        for (LuiDbConn lc : free) lc.getConnection().close();
        free.clear();
    }

    public String getDBvendor() {
        return url.startsWith("jdbc:postgresql:") ? "PG" : url.split(":")[1].toUpperCase();
    }
}
