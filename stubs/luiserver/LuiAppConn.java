// Stand-in for the host's user database connection of an application. Mode COMMON takes a pooled
// connection for each call (session mode C); any other mode keeps a connection of its own.
package luiserver;

import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiException;
import java.sql.SQLException;

public class LuiAppConn {
    public String name, mode, username, dbURL, schema;
    public LuiConnPool connPool;
    public LuiDbConn currentConnection;
    private final String pwdc;

    LuiAppConn(LuiApplication app, String name, String mode, String username, String password, String url,
               String schema) throws LuiException, SQLException {
        this.name = name;
        this.mode = mode;
        this.username = username;
        this.dbURL = url;
        this.schema = schema;
        pwdc = password == null ? null : app.crypter.encrypt(password);
        connPool = new LuiConnPool(url, username == null || username.isEmpty() ? null : username, password, schema);
        if (getSessionMode() != 'C') currentConnection = connPool.GetFree(null, null, null, null, null);
    }

    public char getSessionMode() {
        return mode.equals("COMMON") ? 'C' : 'P';
    }

    /** The password, encrypted. */
    public String getPWDC() {
        return pwdc;
    }

    public void disconnect() throws SQLException {
        if (currentConnection != null) currentConnection.getConnection().close();
        currentConnection = null;
        connPool.close();
    }
}
