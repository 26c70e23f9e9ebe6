/*
 * Runs an SQL statement through a user database connection. compute and execute both call exe,
 * marked 'C' or 'E'. exe resolves the form, gets the connection key and statement text from the
 * application, then takes a pooled connection (session mode 'C') or the connection's current one.
 * compute returns the select result, or JSON-like array text when the statement holds a marker
 * comment; execute discards the result. Pooled connections are released in finally, and SQL errors
 * are reported unless the form's SuppressErrors is "Y".
 */
package Standard;

import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;

import luiserver.LuiAppConn;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiDBMSdatatype;
import luiserver.LuiDBMStype;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

public class SQL implements LuiPlugin {

    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext){
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return exe('C', pString, pProp);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        exe('E', pString, pProp);
    }

    /**
     * Only 'C' returns a value; any other char runs the statement and returns "".
     */
    private String exe(char executeOrCompute, String pString, LuiAppProp pProp) throws LuiException, SQLException {
        LuiAppConn ac = null;
        LuiDbConn lc = null;
        Integer cursor = null;
        String mode="";
        StringBuilder sb = new StringBuilder();
        String res = "";

        LuiAppForm frm = pProp.ownerObj.getForm();
        if( frm == null ) {
            String curFrmID = app.getVal("FormID");
            if( app.forms.containsKey(curFrmID) ) {
                frm = app.forms.get(curFrmID);
            }
        }

        // The result list holds the connection key at index 0 and the statement text at index 1,
        // unmasked below.
        ArrayList<String> acs = app.getAppConnAndStmt(pString, "", frm == null ? "" : frm.getFormID());
        ac = app.userDbConnections.get(acs.get(0));
        String stmt = LuiParser.reMask(acs.get(1));

        // In session mode 'C' a connection is borrowed per call with the current locale, language,
        // app code, session ID and user. Otherwise the shared currentConnection is used and never
        // released here.
        if( ac.getSessionMode() == 'C' ) {
            lc = ac.connPool.GetFree(
                    app.NLS.currentLang.locale,
                    app.NLS.currentLang.code,
                    app.code,
                    app.getLuiSessionID(),
                    app.getAppUser());
        } else {
            lc = ac.currentConnection;
        }

        // A null connection is only reported as LUI-00020; exe does not return here.
        if( lc == null ) {
            app.msgWriter.write("LUI-00020", new String[] {". Lui:Null pointer detected!"});
        }

        try {

            if( executeOrCompute == 'C') {
                //режим вывода задаётся маркером-комментарием в тексте запроса
                if(stmt.indexOf("/*2JSONARRAY*/") > -1){
                    mode = "JSARRAY";
                }
                if(stmt.indexOf("/*2JSONARRAY_NAME-VALUE*/") > -1){
                    mode = "JSARRAYNV";
                }
                if(stmt.indexOf("/*2JSONARRAY_NAME-VALUENN*/") > -1){
                    mode = "JSARRAYNVNN";
                }
                if(!(mode.equals(""))) {
                    //каждая строка выборки выводится как JSON-массив, в режимах NV - как объект {name:..,value:[..]}
                    int colcnt = 0;
                    cursor = lc.CursorOpen(stmt);
                    ArrayList<ColInfo> ColsInfo = lc.CursorGetColsInfo(cursor);
                    int cols = lc.CursorGetCols(cursor);
                    String dbtype = lc.getDBvendor();
                    int c=0;
                    // Rows are joined by commas with no outer brackets, so two rows in JSARRAY
                    // mode give "[...],[...]".
                    while (lc.CursorNextRow(cursor)) {
                        ArrayList<String> row = lc.CursorGetRow(cursor);
                        // Null rows are skipped before c is incremented, so commas appear only
                        // between emitted rows.
                        if (row == null) {
                            continue;
                        }
                        c+=1;
                        if(c>1){sb.append(",");}
                        colcnt = 0;
                        for (int i = 0; i < cols; i++) {
                            if (i == 0) {
                                // In NV modes, column 0 also becomes the name, e.g. a row
                                // ("k","5") gives {name:"k",value:["k",5]} when column 2 is
                                // NUMBER, assuming str2JSON quotes text.
                                if(   mode.equals("JSARRAYNV")
                                      || mode.equals("JSARRAYNVNN")){
                                    sb.append("{name:");
                                    sb.append(app.str2JSON(row.get(0)));
                                    sb.append(",value:");
                                }
                                sb.append("[");
                                // NVNN leaves column 0 out of the value array. colcnt, not i,
                                // decides commas, so the first emitted value has no leading comma.
                                if(mode.equals("JSARRAYNVNN")){continue;}
                            }
                            if (colcnt > 0) {
                                sb.append(",");
                            }
                            colcnt+=1;
                            // Each column defaults to CHAR and is then mapped through
                            // dataConverter by DB vendor and column type name. Only NUMBER is
                            // written raw; all other types go through str2JSON.
                            ColsInfo.get(i).LuiDATATYPE = "CHAR";
                            if (app.dataConverter.dbmsTypes.containsKey(dbtype) &&
                                    app.dataConverter.dbmsTypes.get(dbtype).dataTypes.containsKey(ColsInfo.get(i).columnTypeName)){
                                ColsInfo.get(i).LuiDATATYPE = app.dataConverter.dbmsTypes.get(dbtype).dataTypes.get(ColsInfo.get(i).columnTypeName).LuiDataType;
                            }
                            if( ColsInfo.get(i).LuiDATATYPE.equals("NUMBER") ){
                                sb.append(row.get(i));
                            } else {
                                sb.append(app.str2JSON(row.get(i)));
                            }
                        }
                        sb.append("]");
                        if(   mode.equals("JSARRAYNV")
                              || mode.equals("JSARRAYNVNN")){
                            sb.append("}");
                        }
                    }
                    res = sb.toString();

                } else {
                    res = lc.getSelectResult(stmt,0);
                }


                // A null result from getSelectResult becomes "".
                return LuiString.NVL(res,"");
            } else {
                lc.getSelectResult(stmt,0);
            }
        } catch(SQLException ex) {
            // SuppressErrors "Y" returns "" silently. Otherwise sqlError reports the error, and
            // exe falls through to return "".
            if(   frm != null
                  && frm.getProperty("SuppressErrors").equals("Y")  ) {
                return "";
            }
            app.msgWriter.sqlError(lc,ex,pProp,stmt);
        }
        finally {
            // The cursor is closed before a pooled connection is handed back, because it belongs
            // to lc.
            if (cursor != null) { lc.CursorClose(cursor); }
            if( ac.getSessionMode() == 'C' ) {
                ac.connPool.SetFree(lc);
            }
        }

        return "";
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {

    }

    @Override
    public String quoteMask(String prefixString, String Value) {
        //1й способ - кавычки попадают в строку
        if(LuiString.Filter(prefixString,"'").length() % 2 == 1) {
            Value = Value.replace("'","''");
        }
        return LuiPlugin.super.quoteMask(prefixString, Value);
    }
}
