/*
 * Reads a large object selected by a statement into a file and returns the file's path, as a
 * plugin that parses its settings from the argument text. setContext must run first, since compute
 * relies on the application it stores for forms, connections, messages and the temp directory.
 * compute resolves the statement to a user connection and writes the BLOB or CLOB, and execute
 * calls compute and discards the path.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import luiserver.LuiAppConn;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class Lob2File implements LuiPlugin
{
  LuiApplication  app;

public void setContext(LuiApplication context)
  {
    app = context;
  }

public String compute(String text, LuiAppProp prop) throws LuiException, SQLException
  {
    LuiAppConn  ac = null;
    LuiDbConn  lc = null;
    String stmt;
    String filename;
    String Type;

    // The "Lob2File:" prefix lets the leading statement be read under the key Lob2File, next to
    // File and Type.
    LuiCollection_2  col = new LuiCollection_2("Lob2File:" + text);

    stmt = col.Get_Element("Lob2File");
    filename = col.Get_Element("File");
    Type = col.Get_Element("Type");

    // Only "B" reads a BLOB; any other Type reads a CLOB.
    if (LuiString.is_null(Type)) Type = "B";

    // An empty statement or file name returns "" before any database work.
    if (LuiString.is_null(stmt)) return ("");
    if (LuiString.is_null(filename)) return ("");

    LuiAppForm frm = prop.ownerObj.getForm();
    if (frm == null) {
      String curFrmID = app.getVal("FormID");
      if (app.forms.containsKey(curFrmID)) frm = app.forms.get(curFrmID);
    }
    // The form ID, or "" when no form is found, picks the connection; index 0 is the connection
    // key and index 1 the rewritten statement.
    ArrayList<String> acStmt = app.getAppConnAndStmt(stmt, "", frm == null ? "" : frm.getFormID());
    ac = app.userDbConnections.get(acStmt.get(0));
    stmt = acStmt.get(1);

    if (LuiString.is_null(stmt)) return ("");

    // Session mode 'C' takes a free pooled connection; other modes reuse the current one.
    if (ac.getSessionMode() == 'C') {
      lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
    }
    else {
      lc = ac.currentConnection;
    }

    if (lc == null) {
      app.msgWriter.write("LUI-00020", new String[] {". Lui:Null pointer detected!"});
    }

    String fs = System.getProperty("file.separator");

    // A bare file name is placed in the application's temp directory
    if (filename.indexOf(fs) < 0) filename = app.getTmpDir() + filename;
    try
    {
      if (Type.equals("B"))
        lc.readBlobToFile(stmt, filename);
      else {
        lc.readClobToFile(stmt, filename);
      }
    }
    catch (SQLException ex)
    {
      // Errors are reported, and the file name is still returned.
      app.msgWriter.sqlError(lc, ex, prop, stmt);
    } catch (IOException ex) {
      app.msgWriter.write("LUI-00097", new String[] { filename, ex.getMessage() });
    }
    return (filename);
  }

public void execute(String text, LuiAppProp prop) throws LuiException, SQLException
  {
    compute(text, prop);
  }

public void findDependency(String text, LuiAppProp prop) throws LuiException, SQLException
  {
  }

  @Override
  public String quoteMask(String prefix, String Value) {
    // An odd quote count in the prefix, as in "name = 'x", means the value sits inside an open
    // literal, so its quotes are doubled.
    if (LuiString.Filter(prefix, "'").length() % 2 == 1) Value = Value.replace("'", "''");
	Value = Value.replace(";", "#$");
    return LuiPlugin.super.quoteMask(prefix, Value);
  }
}
