// Stand-in for the host's message writer: keeps each message and prints it; never throws.
package luiserver;

import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiMsg;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;

public class LuiMsgWriter {
    public ArrayList<LuiMsg> msgArray = new ArrayList<>();
    private final PrintStream out;

    public LuiMsgWriter(PrintStream out) {
        this.out = out;
    }

    public void write(String msgCode, String[] params) {
        LuiMsg m = new LuiMsg(msgCode, params);
        msgArray.add(m);
        out.println("MESSAGE " + m);
    }

    /** Records an SQL error with its statement. */
    public void sqlError(LuiDbConn lc, SQLException ex, LuiAppProp prop, String stmt) {
        write("SQL", new String[]{ex.getMessage(), stmt, prop == null ? "" : prop.getGenesis4msg()});
    }
}
