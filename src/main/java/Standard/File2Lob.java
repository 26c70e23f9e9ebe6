/*
 * Loads a file into a BLOB or CLOB column using an SQL statement. execute reads its parameters
 * from a "File2Lob:" collection: File2Lob is the file name, Type is B for BLOB (the default) or
 * anything else for CLOB, SQL is the statement and Remove set to Y deletes the file afterwards.
 * The statement passes through app.getAppConnAndStmt, which picks the connection, and a connection
 * borrowed from a pool is returned in finally. compute returns an empty string, findDependency
 * does nothing, and quoteMask escapes parameter values before the default masking.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.util.ArrayList;

import luiserver.LuiAppConn;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class File2Lob implements LuiPlugin {

    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        return "";
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        LuiAppConn ac = null;
        LuiDbConn lc = null;
        // The plugin name is put back in front of the parameter string so that the collection
        // holds a File2Lob element for the file name.
        LuiCollection_2 col = new LuiCollection_2("File2Lob:" + pString);
        String filename = col.Get_Element("File2Lob");
        if (LuiString.is_null(filename)) {
            return;
        }
        String Type = col.Get_Element("Type");
        if (LuiString.is_null(Type)) {
            Type = "B";
        }
        String stmt = col.Get_Element("SQL");
        String remove = col.Get_Element("Remove");
        if (LuiString.is_null(stmt)) {
            return;
        }
        LuiAppForm frm = pProp.ownerObj.getForm();
        if (frm == null) {
            String curFrmID = app.getVal("FormID");
            if (app.forms.containsKey(curFrmID)) {
                frm = app.forms.get(curFrmID);
            }
        }
        // getAppConnAndStmt gives the connection key at index 0 and the statement to run at index
        // 1, in the context of the form ID, or an empty string when there is no form.
        ArrayList<String> acStmt = app.getAppConnAndStmt(stmt, "", frm == null ? "" : frm.getFormID());
        ac = app.userDbConnections.get(acStmt.get(0));
        stmt = acStmt.get(1);
        if (LuiString.is_null(stmt)) {
            return;
        }
        if (ac.getSessionMode() == 'C') {
            lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(),app.getAppUser());
        } else {
            lc = ac.currentConnection;
        }
        if(lc==null){
            app.msgWriter.write("LUI-00020",new String[]{". Lui:Null pointer detected!"});
        }

        try {
            // A name without the platform file separator is taken as relative to the application's
            // temp directory.
            if (filename.indexOf(System.getProperty("file.separator")) < 0) {
                filename = app.getTmpDir() + filename;
            }
            if (Type.equals("B")) {
                lc.saveFileToBlob(stmt, filename);
            } else {
                lc.saveFileToClob(stmt, filename);
            }
            // The file is deleted only after a successful save, because both catch blocks return
            // before this point.
            if (LuiString.NVL(remove, "N").equals("Y")) {
                java.io.File f = new java.io.File(filename);
                f.delete();
            }
        } catch (java.io.IOException ex) {
            // I/O failures are reported as LUI-00099 with the file name; SQL failures go to
            // sqlError with the statement; neither is rethrown.
            app.msgWriter.write("LUI-00099", new String[]{filename, ex.getMessage()});
            return;
        } catch (java.sql.SQLException ex) {
            app.msgWriter.sqlError(lc, ex, pProp, stmt);
            return;
        } finally {
            if (ac.getSessionMode() == 'C') {
                ac.connPool.SetFree(lc);
            }
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
    }

    @Override
    public String quoteMask(String prefixString, String Value) {
        // An odd number of single quotes in the prefix means the value lies inside an open quoted
        // literal, so its quotes are doubled. Example: the prefix SQL=update t set c=' holds one
        // quote. Semicolons always become "#$".
        if(LuiString.Filter(prefixString,"'").length()%2==1)
            {Value=Value.replace("'", "''");
            }
        Value=Value.replace(";", "#$");
        return LuiPlugin.super.quoteMask(prefixString,Value);
    }
    
    
}
