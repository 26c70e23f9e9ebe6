/*
 * Describes the columns of a SQL SELECT as a JSON array of {tab, col, dt} objects. compute
 * resolves the statement and form through the application, then walks the database connection
 * codes that lui_t_dtdbc lists for the application. For each code open in this session it opens a
 * cursor on the statement to read column metadata, and the first code that succeeds is used. Each
 * column type is mapped to a Lui datatype from the in-memory converter, then from
 * lui_t_data_convert for the application, then for LUI, with CHAR as last resort. Empty input, a
 * SQLException or no columns yield a single empty entry.
 */
package Standard;

import LuiCollection.LuiCollection_2;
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
import luiserver.LuiPlugin;

/**
 * <pre>
 * Converts SQL SELECT List to JSON used in autocompleter and chart editor.<br>
 * After successful execution it returns ARRAY of JSON elements representing SQL SELECT list columns.<br>
 * Returned JSON:
 * [{tab:TAB_NAME,col:COL_NAME,dt:COL_DATATYPE}|....]<br>
 * If fails than returns JSON representation of empty SQL: [{tab:"",col:"",dt:""}]<br>
 * 
 * Calling method:
 * S_Columns2JSON(query) 
 * such as : S_Columns2JSON(<SELECT statement>)
 * Parameters:<br>
 *query: SQL SELECT statement
 * </pre>
 */
public class Columns2JSON  implements LuiPlugin{

    // Returns the Lui datatype mapped to a DBMS datatype, the default mapping first.
    static final String STMT4TYPE =
        "select dc.lui_datatype from"
                   + " lui_t_data_convert dc"
                   + " where dc.dbms_type='<dbms_type>'"
                   + " and dc.app_code='<app_code>'"
                   + " and dc.dbms_datatype='<dbms_datatype>'"
                   + " order by dc.is_default4dbms2lui desc";
    
//<editor-fold defaultstate="collapsed" desc="variables">
    LuiApplication app;
//</editor-fold>
    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        // EditAppCode, when set, selects which application's type mappings and connection codes
        // are used.
        String appCode = LuiString.NVL(app.getProperty("EditAppCode"), app.code).trim();
        String retVal=null;
        // Empty input returns the single empty entry without touching any connection.
        if(LuiString.is_null(pString)) {
           retVal="[";
           retVal+="{";
           retVal+="\"tab\":\"\",";
           retVal+="\"col\":\"\",";
           retVal+="\"dt\":\"\"";
           retVal+="}";
           retVal+="]";
           return retVal;
        }
        LuiAppConn ac=null;
        LuiDbConn lc=null;
        LuiDbConn mlc=null;
        Integer cursor=null;
        ArrayList<ColInfo>ColsInfo=null;
        int cols=0;
        // The form comes from the owning element, or else from the current FormID, and may stay
        // null.
        LuiAppForm frm=pProp.ownerObj.getForm();
        if(frm==null){
            String curFrmID=app.getVal("FormID");
            if(app.forms.containsKey(curFrmID))
                frm=app.forms.get(curFrmID);
        }
        try{
        try{
        // The second entry of the returned list is the statement that is actually opened.
        ArrayList<String> acs=app.getAppConnAndStmt(pString, "", frm==null?"":frm.getFormID());
        String stmt=acs.get(1);
        mlc=app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
        LuiCollection_2 dtdbcCol=mlc.getSelectAllRowsTwoColsValMap("select code,name from lui_t_dtdbc where app_code='"+appCode+"'");
        if(dtdbcCol==null)
            dtdbcCol=new LuiCollection_2("LUI$:;");
        for(String dtdbc:dtdbcCol.keySet()){
                    ac=null;
                    cursor=null;
                    // Codes with no connection open in this session are skipped.
                    if(!app.userDbConnections.containsKey(dtdbc))continue;
                    ac=app.userDbConnections.get(dtdbc);
                    try{
                        // Session mode C borrows a pooled connection that must be returned; other
                        // modes use the connection already bound to the session, which is not
                        // returned here.
                        if(ac.getSessionMode()=='C'){
                            lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                        }else{
                            lc = ac.currentConnection;
                        }
                        // A null connection is reported, and the failure that follows falls to the
                        // generic catch, so the next code is tried.
                        if(lc==null)app.msgWriter.write("LUI-00020",new String[]{". Lui:Null pointer detected!"});
                        try{
                             cursor=lc.CursorOpen(stmt);
                        }catch(SQLException ex){
                            // A failing statement is retried with everything from the first WHERE
                            // cut off, e.g. 'select a from t where x=1' becomes 'select a from t
                            // '; without WHERE the error propagates.
                            int w=stmt.toUpperCase().indexOf("WHERE");
                            if(w>-1){
                                stmt=stmt.substring(0,w);
                                cursor=lc.CursorOpen(stmt);
                            }else{
                                throw ex;
                            }
                        }
                        cols=lc.CursorGetCols(cursor);	
                        ColsInfo=lc.CursorGetColsInfo(cursor);

                   }catch(SQLException sqlex){
                        // A SQLException ends the whole lookup in the empty result; any other
                        // failure moves on to the next connection code.
                        throw sqlex;
                    }catch(Exception e){
                       continue;
                    }finally{
                        // The cursor variable stays set after closing, so the outer finally checks
                        // CursorisOpen before closing again.
                        if(cursor!=null){
                             lc.CursorClose(cursor);
                        }
                        if(ac.getSessionMode()=='C'){
                            ac.connPool.SetFree(lc);
                            ac=null; // given back: the outer finally must not give it back again
                         }
                    }
                    // Stops after the first code whose statement opened, so only one connection's
                    // metadata is used.
                    break;
         }
            if(cols>0){
                retVal="[";
                for(int i=0;i<cols;i++){  
                    ColInfo cf=ColsInfo.get(i);
                    String ldt=null;
                    // The in-memory converter is consulted only when appCode is the running
                    // application.
                    if(appCode.equals(app.code) && app.dataConverter.dbmsTypes.containsKey(lc.getDBvendor())&&app.dataConverter.dbmsTypes.get(lc.getDBvendor()).dataTypes.containsKey(cf.columnTypeName)){
                        ldt=app.dataConverter.dbmsTypes.get(lc.getDBvendor()).dataTypes.get(cf.columnTypeName).LuiDataType;
                    }
                    if(LuiString.is_null(ldt)){
                        ldt=mlc.getSelectResult(STMT4TYPE.replace("<app_code>",appCode)
                                                             .replace("<dbms_type>",lc.getDBvendor())
                                                             .replace("<dbms_datatype>",cf.columnTypeName)
                                                             ,1);
                    }
                    // Rows for the application come first, then rows under LUI; within each, the
                    // ORDER BY puts the default mapping first.
                    if(LuiString.is_null(ldt)){
                        ldt=mlc.getSelectResult(STMT4TYPE.replace("<app_code>","LUI")
                                                             .replace("<dbms_type>",lc.getDBvendor())
                                                             .replace("<dbms_datatype>",cf.columnTypeName)
                                                             ,1);
                    }
                    if(LuiString.is_not_null(ldt)){

                        cf.LuiDATATYPE = ldt;
                    }
                    if(i>0)
                        retVal+=",";
                    retVal+="{";
                    // Table and column aliases are preferred over base names; a column with no
                    // mapped type is reported as CHAR.
                    retVal+="\"tab\":\""+LuiString.NVL(cf.tableAlias,cf.tableName)+"\",";
                    retVal+="\"col\":\""+LuiString.NVL(cf.alias,cf.name)+"\",";
                    retVal+="\"dt\":\""+LuiString.NVL(cf.LuiDATATYPE,"CHAR")+"\"";
                    retVal+="}";
                }
                retVal+="]";
           }
        } finally {
          if (mlc != null) {
            app.metaConnPool.SetFree(mlc);
          }
          // The metabase connection is always returned here; the cursor and pooled connection only
          // when the inner finally has not already handled them.
          if (cursor != null && lc.CursorisOpen(cursor)) {
            lc.CursorClose(cursor);
          }
          if (ac != null && ac.getSessionMode() == 'C') {
            ac.connPool.SetFree(lc);
          }
        }
        }catch(SQLException ex){
            // falls back to the empty column list below
        }
        // Any path that built no array, including no columns or a caught SQLException, returns the
        // single empty entry.
        if(LuiString.is_null(retVal)){
           retVal="[";
           retVal+="{";
           retVal+="\"tab\":\"\",";
           retVal+="\"col\":\"\",";
           retVal+="\"dt\":\"\"";
           retVal+="}";
           retVal+="]";
           
        }
        return retVal;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException,SQLException{
        // Dependency lookup is not provided; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
