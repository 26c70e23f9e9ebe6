// Stand-in for the host's form task: runs actions for each row of a query.
package luiserver;

import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiException;
import java.sql.SQLException;
import java.util.ArrayList;

public class LuiTask {
    private final LuiAppForm frm;

    public LuiTask(LuiAppForm frm) {
        this.frm = frm;
    }

    /** ActionBefore; for each row of the query its columns into the elements of the same code, then ActionRow; then ActionAfter.
     *  The actions come with their braces masked (#( #)), so that they are not computed with the arguments. */
    public void procQueryRows(String actionBefore, String query, String actionRow, String actionRowEx, String actionAfter,
                              String cancelable, String title, String percentText, String workText)
            throws LuiException, SQLException {
        LuiApplication app = frm.getApp();
        LuiAppProp prop = new LuiAppProp(frm, "ProcQueryRows", query);
        app.parser.execute(LuiParser.reMask(actionBefore), prop);
        ArrayList<String> cs = app.getAppConnAndStmt(query, "", frm.getFormID());
        LuiAppConn ac = app.userDbConnections.get(cs.get(0));
        LuiDbConn lc = ac.getSessionMode() == 'C' ? ac.connPool.GetFree(null, null, null, null, null) : ac.currentConnection;
        Integer cursor = null;
        try {
            cursor = lc.CursorOpen(LuiParser.reMask(cs.get(1)));
            ArrayList<LuiDbInterface.ColInfo> cols = lc.CursorGetColsInfo(cursor);
            while (lc.CursorNextRow(cursor)) {
                ArrayList<String> row = lc.CursorGetRow(cursor);
                for (int i = 0; i < cols.size(); i++) {
                    LuiAppElement el = frm.elements.get(cols.get(i).alias);
                    if (el != null) el.newValue(row.get(i), null, null, "Y", false, false);
                }
                app.parser.execute(LuiParser.reMask(actionRow), prop);
            }
        } finally {
            if (lc.CursorisOpen(cursor)) lc.CursorClose(cursor);
            if (ac.getSessionMode() == 'C') ac.connPool.SetFree(lc);
        }
        app.parser.execute(LuiParser.reMask(actionAfter), prop);
    }
}
