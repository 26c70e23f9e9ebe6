/*
 * Resolves form element references like F, but moves values between their stored form and SQL
 * expressions through a database connection of the form. comp turns the element's value into an
 * SQL expression with the data converter and test-runs it in the vendor's dummy query. execute
 * takes an SQL expression after "=", evaluates it through that dummy query and stores the first
 * returned column as the element's new value. The connection is the one named by the form's
 * Connection property, else the first connection not keyed "LUI$", else any connection.
 * Connections borrowed from a pool in session mode 'C' are returned in the finally blocks.
 */
package Standard;

import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.util.ArrayList;
import java.util.HashMap;

import luiserver.LuiAppConn;
import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class F2SQL  implements LuiPlugin {
    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        return comp(pString, pProp, false);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        LuiAppForm frm = pProp.ownerObj.getForm();
        if (frm == null) {
            String curFrmID = app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) {
                return;
            }
            frm = app.forms.get(curFrmID);
        }
        if (pString.indexOf(".") != -1) {
            String frmID = pString.split("\\.", 2)[0];
            if (app.forms.containsKey(frmID)) {
                frm = app.forms.get(frmID);
                pString = pString.split("\\.", 2)[1];
            }
        }
        // As in F, the split is at the first "=", so the expression may contain "=".
        int eq = pString.indexOf("=");
        if (eq < 0) {
            return;
        }
        String sElCode = pString.substring(0, eq);
        String eElVal = pString.substring(eq + 1);
        if (!frm.elements.containsKey(sElCode)) {
            return;
        }
        LuiAppElement el = frm.elements.get(sElCode);
        if (!el.properties.containsKey("Value")) {
            return;
        }
        LuiDbConn lc = null;
        LuiAppConn ac = null;
        // Connection lookup order: the form's Connection property, then the first key other than
        // "LUI$" in the map's iteration order, then any key at all.
        String cc = frm.getProperty("Connection");
        try {
            if (app.userDbConnections.containsKey(cc)) {
                ac = app.userDbConnections.get(cc);
            }
            if (ac == null) {
                for (String acc : app.userDbConnections.keySet()) {
                    if ("LUI$".equals(acc)) {
                        continue;
                    } 
                    ac = app.userDbConnections.get(acc);
                    break;
                }
            }            
            if (ac == null) {
                // Last resort: the first key in iteration order, which may be "LUI$".
                for (String acc : app.userDbConnections.keySet()) {
                    ac = app.userDbConnections.get(acc);
                    break;
                }
            }
            // With no connection at all, the element keeps its old value.
            if (ac == null) {
                return;
            }
            // In session mode 'C' a connection is borrowed for the current language, application,
            // session and user, and the finally block releases it; otherwise the shared current
            // connection is used and never released.
            if (ac.getSessionMode() == 'C') {
                lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(),app.getAppUser());
            } else {
                lc = ac.currentConnection;
            }
            ColInfo ci = el.colinfo;
            // An element without column metadata gets a ColInfo built from its DATA_TYPE (default
            // CHAR) and FORMAT properties, with the element code as alias.
            if (ci == null) {
                ci = new ColInfo();
                ci.LuiDATATYPE = LuiString.NVL(el.getProperty("DATA_TYPE"), "CHAR");
                ci.LuiFORMAT = LuiString.NVL(el.getProperty("FORMAT"), "");
                ci.alias = el.getCode();
                ci.columnType = 0;
                ci.columnTypeName = "?";
            }
            // "v" holds the raw input, fixed against recalculation by copying the started value
            // into the current value; "f" holds FORMAT in single quotes, so FORMAT DD.MM.YYYY
            // gives 'DD.MM.YYYY'.
            el.addProperty("v", eElVal);
            el.properties.get("v").recalculate = false;
            el.properties.get("v").currentValue = el.properties.get("v").startedValue;
            String f = "'" + el.getProperty("FORMAT") + "'";
            el.addProperty("f", f);
            String conv = app.dataConverter.getConvString(ci, lc, true);
            // A null conversion lets the connection build the clause, and that clause is assigned
            // directly without running a query.
            if (conv == null) {
                conv = lc.getColumnSQLClause(eElVal, ci.LuiDATATYPE, "CHAR", ci.LuiFORMAT);
            } else {
                // A non-empty conversion string is computed as the element's ColumnSQLClause
                // property; an empty one means the input is used as a plain string literal.
                if (!conv.equals("")) {
                    LuiAppProp p = el.addProperty("ColumnSQLClause", conv);
                    conv = p.getComputedProperty();
                } else {
                    // Single quotes are doubled so that O'Neil becomes 'O''Neil'.
                    conv = "'" + eElVal.replace("'", "''") + "'";
                }
                // The expression replaces every "?" in the vendor's dummy query, and the first
                // column of the first row becomes the new value; on an SQL error the error is
                // reported and nothing is assigned.
                String stmt = app.dataConverter.dbmsTypes.get(lc.getDBvendor()).dummyQuery;
                stmt = stmt.replace("?", conv);
                ArrayList<String> sl;
                try {
                    sl = lc.getSelectFirstRowValList(stmt);
                    eElVal = sl.get(0);
                } catch (java.sql.SQLException ex) {
                    app.msgWriter.sqlError(lc, ex, pProp, stmt);
                    return;
                }
            }
            app.changeSCN("NewValue");
            el.newValue(LuiString.NVL(eElVal, ""), null, null, "Y", false, false);
        } finally {
            if (ac != null && ac.getSessionMode() == 'C' && lc != null) {
                ac.connPool.SetFree(lc);
            }
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        comp(pString, pProp, true);
    }

    public String comp(String pString, LuiAppProp pProp, boolean pFindOnly) throws LuiException, java.sql.SQLException {
        LuiAppForm frm = pProp.ownerObj.getForm();
        if (frm == null) {
            String curFrmID = app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) {
                return "";
            }
            frm = app.forms.get(curFrmID);
        }
        if (pString.indexOf(".") != -1) {
            String frmID = pString.split("\\.", 2)[0];
            if (app.forms.containsKey(frmID)) {
                frm = app.forms.get(frmID);
                pString = pString.split("\\.", 2)[1];
            }
        }
        String retVal = null;
        LuiAppElement el = null;
        // As in F, the dependency is registered before the pFindOnly exit.
        if (frm.elements.containsKey(pString)
                && frm.elements.get(pString).properties.containsKey("Value")) {
            el = frm.elements.get(pString);
            frm.elements.get(pString).properties.get("Value").setDepend(pProp);
            if (pFindOnly) {
                return null;
            }
            if (frm.getType().equals("LIST")
                    && LuiString.NVL(frm.getVal("Is_QBE_Mode"), "N").equals("Y")) {
                String currentRow = frm.getVal("CurrentRow");
                if (frm.listQBE.containsKey(currentRow)) {
                    HashMap<String, String> rowQBE = frm.listQBE.get(currentRow);
                    if (rowQBE.containsKey(pString)) {
                        retVal = rowQBE.get(pString);
                    }
                }
            }
            // The computed Value is used only when no QBE criterion was found for the current row.
            if (retVal == null) {
                retVal = LuiString.NVL(frm.elements.get(pString).properties.get("Value").getComputedProperty(), "");
            }
        }
        // A null result means the element was not found, and it is returned unconverted.
        if (retVal == null || el == null)
        {return retVal;}
        LuiDbConn lc = null;
        LuiAppConn ac = null;
        String cc = frm.getProperty("Connection");
        try {
            if (app.userDbConnections.containsKey(cc)) {
                ac = app.userDbConnections.get(cc);
            }
            if (ac == null) {
                for (String acc : app.userDbConnections.keySet()) {
                    if ("LUI$".equals(acc)) {
                        continue;
                    } 
                    ac = app.userDbConnections.get(acc);
                    break;
                }
            }            
            if (ac == null) {
                for (String acc : app.userDbConnections.keySet()) {
                    ac = app.userDbConnections.get(acc);
                    break;
                }
            }
            // Without a connection, a quoted literal is built by hand: the text a'b, a line feed,
            // then c gives 'a''b'||chr(10)||'c'.
            if (ac == null) {
                retVal=retVal.replace("'", "''");
                retVal=retVal.replace("\n", "'||chr(10)||'");
                return "'"+retVal+"'";
            }
            if (ac.getSessionMode() == 'C') {
                lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(),app.getAppUser());
            } else {
                lc = ac.currentConnection;
            }
            // The converter turns the element's value into an SQL expression suited to this
            // connection.
            retVal = app.dataConverter.getFromLuiConversion(retVal, el, lc);
            String stmt = app.dataConverter.dbmsTypes.get(lc.getDBvendor()).dummyQuery;
            stmt = stmt.replace("?", retVal);
            // checks that the converted expression is valid SQL
            try {
                lc.getSelectFirstRowValList(stmt);
            } catch (java.sql.SQLException ex) {
                // When the test query fails, the converted expression is returned as it is,
                // without the line-break handling below.
                return retVal;
            }
        } finally {
            if (ac != null && ac.getSessionMode() == 'C' && lc != null) {
                ac.connPool.SetFree(lc);
            }
        }
        // For CHAR values, including those with no DATA_TYPE, CRLF is first normalised to LF, and
        // each LF is then split out of the literal as '||chr(10)||'.
        if(el!=null && LuiString.NVL(el.getProperty("DATA_TYPE"), "CHAR").equals("CHAR"))
          { retVal=retVal.replace("\r\n","\n");
            retVal=retVal.replace("\n", "'||chr(10)||'");}
        return retVal;
    }

    /**
     * Reports false to the plugin host.
     */
    public boolean needRunImplant() {
        return false;
    }
}
