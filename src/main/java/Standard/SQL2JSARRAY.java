/*
 * Runs a SQL statement and appends its rows to a JavaScript array inside the application's script
 * engine. An optional parenthesised prefix can supply the ARRAY, MODE and CONN keys. The statement
 * is then resolved to an application connection and run through a cursor. Each row becomes an
 * array literal, or a {name,value} object in NV modes, and rows are gathered into `name.push(...)`
 * calls that are evaluated in chunks. The cursor is closed and any pooled connection is returned
 * in the finally block.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.script.ScriptException;

import luiserver.LuiAppConn;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

public class SQL2JSARRAY implements  LuiPlugin
{
/**
 * Application context assigned by setContext; execute reads forms, connections, the script engine
 * and the message writer from it, so setContext must run first.
 */
LuiApplication app;


  public void setContext(LuiApplication pContext)
  {
    this.app= pContext;
  } //setContext()

  public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
  {

    StringBuilder sb=new StringBuilder();
    // Number of rows per push call; for example, 4500 rows lead to three evaluations with 2000,
    // 2000 and 500 rows.
    int            portion= 2000;
    sb.setLength(0);
    LuiAppConn ac     = null;
    LuiDbConn  lc     = null;
    Integer    cursor = null;
    String     arrayName="JSARRAY";
    // Only "NV" and "NVNN" change the output shape; "O" and any other value give plain row arrays.
    String     mode="O";

       String stmt=pString;
      LuiAppForm frm=pProp.ownerObj.getForm();
      // Falls back to the application's current form when the owner object has no form; with
      // neither, nothing runs.
      if (frm== null){
        String curFrmID=this.app.getVal("FormID");
        if ( this.app.forms.containsKey(curFrmID)) frm=this.app.forms.get(curFrmID);
      } //if (frm== null)
      if (frm== null){
          return;
      }
     String conn="";
     // The text between the leading "(" and the first ")" is read as key/value options, and
     // everything after ")" becomes the statement.
     if (pString.startsWith("(")) {
         int cb=pString.indexOf(")");
         if (cb>0){
             LuiCollection_2 col=new LuiCollection_2(pString.substring(1,cb));
             arrayName=LuiString.NVL(col.Get_Element("ARRAY"),arrayName);
             mode     =LuiString.NVL(col.Get_Element("MODE" ),mode);
             conn     =col.Get_Element("CONN");
             stmt=LuiString.NVL(pString.substring(cb+1),"");
             if (LuiString.is_null(stmt)) return; //nothing to do
             // CONN is put back as a "(conn)" prefix so that getAppConnAndStmt can pick the named
             // connection from the statement text.
             if (LuiString.is_not_null(conn)) stmt="("+conn+")"+stmt;

         } //if (cb>0)
     }//if (pString.startsWith("("))

      try{
    	// Element 0 is the key into userDbConnections and element 1 is the statement text, which
    	// is passed through reMask before use.
    	ArrayList<String> acs=app.getAppConnAndStmt(stmt,"",frm.getFormID());
        ac = app.userDbConnections.get(acs.get(0));
        stmt=LuiParser.reMask(acs.get(1));
  	    // In session mode 'C' a connection is borrowed from the pool and released in finally;
  	    // otherwise the application connection's current connection is used and kept.
  	    if (ac.getSessionMode()=='C') lc = ac.connPool.GetFree(this.app.NLS.currentLang.locale,
                              this.app.NLS.currentLang.code,
                              this.app.code,
                              this.app.getLuiSessionID(),
                              this.app.getAppUser());
                              else lc = ac.currentConnection;
          if (lc==null) {
             this.app.msgWriter.write("LUI-00020",new String[]{". Lui:Null pointer detected!"});
           }//if (lc==null)

         int colcnt=0;
         cursor= lc.CursorOpen(stmt);
         ArrayList<ColInfo> ColsInfo=lc.CursorGetColsInfo(cursor);
         int cols=lc.CursorGetCols(cursor);
         String dbtype=lc.getDBvendor();
         int rowcount=0;
         int pcount=0;
         sb.append(arrayName);
         sb.append(".push(");

         while(lc.CursorNextRow(cursor))
          {
            ArrayList<String> row=lc.CursorGetRow(cursor);
             if (row != null){
               // On the first non-null row the array is created only if it is undefined, so
               // repeated calls append to existing contents; a query with no rows leaves it
               // undefined.
               if (rowcount==0)
                app.JSengine.eval("if ( typeof "+arrayName+"=='undefined')"+arrayName+"=[];");
                             if (pcount>0)  sb.append(",");
                 ++rowcount;
                 ++pcount;
                 colcnt=0;
                 for(int i=0;i<cols; i++){
                    if (i==0){
                       // In NV modes column 0 also becomes the name; NV keeps it in the value
                       // array, and NVNN skips it with continue, e.g. row (a,1) gives
                       // {name:a,value:[a,1]} in NV and {name:a,value:[1]} in NVNN.
                       if (mode.equals("NV")||mode.equals("NVNN"))
                           { sb.append("{name:");
                             sb.append(this.app.str2JSON(row.get(0)));
                             sb.append(",value:");
                           }
                       sb.append("[");
                       if ( mode.equals("NVNN")) continue;
                      }//if (i==0)
                   // colcnt counts only emitted columns, so the column skipped in NVNN leaves no
                   // leading comma.
                   if (colcnt>0) sb.append(",");
                   ++colcnt;
                   // Type defaults to CHAR and is replaced only when the dataConverter has both
                   // the vendor and the column type name.
                   ColsInfo.get(i).LuiDATATYPE = "CHAR";
                   if (app.dataConverter.dbmsTypes.containsKey(dbtype) &&
                       app.dataConverter.dbmsTypes.get(dbtype).dataTypes.
                       containsKey(ColsInfo.get(i).columnTypeName)) {
                     ColsInfo.get(i).LuiDATATYPE =
                       app.dataConverter.dbmsTypes.get(dbtype).dataTypes.get(ColsInfo.
                         get(i).
                         columnTypeName).LuiDataType;
                   } //if (dataConverter.dbmsTypes.containsKey(dbtype)...
                   // NUMBER values are written raw as JavaScript numbers; every other type is
                   // passed through str2JSON.
                   if (ColsInfo.get(i).LuiDATATYPE.equals("NUMBER")){
                       sb.append(row.get(i));

                   } else {
                      sb.append(this.app.str2JSON(row.get(i)));
                   } //if ColsInfo.get(i).LuiDATATYPE.equals("NUMBER")
                 }//for

                sb.append("]");
                if (mode.equals("NV")||mode.equals("NVNN")) sb.append("}");
              } // if (row !=null)
              // Checked after every fetched row, including null rows, which add nothing to pcount.
              if (pcount>=portion)   {
                 sb.append(");");
                 app.JSengine.eval(sb.toString());
                 pcount=0;
                 sb.setLength(0);
                 sb.append(arrayName);
                 sb.append(".push(");
                 }//if (pcount>=portion)
            } //while(lc.CursorNextRow(cursor))
            // Flushes the final partial chunk left after the loop.
            if (pcount>0)  {
                        sb.append(");");
                        app.JSengine.eval(sb.toString());
                        pcount=0;
                        sb.append(arrayName);
                        sb.append(".push(");
            } //if (pcount>0)
       }catch(ScriptException jse){
            // Form property SuppressErrors set to "Y" makes script and SQL errors return silently.
            if ( frm.getProperty("SuppressErrors").equals("Y")) return; //errors are suppressed for this form
              app.msgWriter.write("LUI-00033", new String[]{jse.getMessage()+ "("+pString+") "+pProp.getGenesis4msg()});
       }
       catch (SQLException sqle) {
            if ( frm.getProperty("SuppressErrors").equals("Y")) return; //errors are suppressed for this form
            app.msgWriter.sqlError(lc,sqle,pProp,stmt);
       }finally     {
             sb.setLength(0);
             if (lc!=null)
              {
                 if (cursor!=null) lc.CursorClose(cursor);
                 if (ac.getSessionMode()=='C')  ac.connPool.SetFree(lc);
              } //if (lc!=null)
       }//end finally
  } //execute(

  /**
   * Not supported: this plugin works only through execute.
   */
  public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
