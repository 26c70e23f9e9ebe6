/*
 * Registers named user database connections on the application and reports them back. execute
 * reads a semicolon-delimited key list, takes the connection code and a password, and hands them
 * to addUserDbConnection. It then makes that code the application's Connection property when none
 * is set, clears the form's connection property and optionally runs an SQL statement. compute does
 * the reverse lookup, returning a stored connection's settings as a serialized collection.
 * setContext must run first, since both methods read the shared app field.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppConn;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class DBConnect implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}
	@Override public String compute(String pString,LuiAppProp pProp)
	{
		    // Trailing spaces, newlines and semicolons are stripped in alternating passes, one
		    // character kind per pass: "DEV ;\n " becomes "DEV ;\n", then "DEV ;", then "DEV ",
		    // then "DEV" before the map lookup.
		    pString=LuiString.RTrim(pString, " ");
	        pString=LuiString.RTrim(pString, "\n");
	        pString=LuiString.RTrim(pString, " ");
	        pString=LuiString.RTrim(pString, ";");
	        pString=LuiString.RTrim(pString, " ");
	        	LuiAppConn ac;
	        	 // An unknown code yields null rather than an empty collection.
	        	 if( this.app.userDbConnections.containsKey(pString) )
	        	 {
	        		 ac=this.app.userDbConnections.get(pString);
		             LuiCollection_2 luiCol = new LuiCollection_2("");
		             luiCol.Add_Element("NAME", ac.name);
		             luiCol.Add_Element("MODE", ac.mode);
		             luiCol.Add_Element("USERNAME", ac.username);
		             // The password is reported under the PASSWORDC key, which execute reads back
		             // by decrypting it with app.crypter.
		             luiCol.Add_Element("PASSWORDC", ac.getPWDC());
		             luiCol.Add_Element("URL", ac.dbURL);
		             luiCol.Add_Element("SCHEMA", ac.schema);
		             luiCol.Add_Element("DBMS_TYPE", ac.connPool.getDBvendor());
		             return luiCol.toString();
	        	 }
        return null;
	}
	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		// Prefixing "DBConnect:" lets the leading connection code be read back under the DBConnect
		// key, alongside the other keys in pString.
		LuiCollection_2 c=new LuiCollection_2("DBConnect:"+pString);
        String connCode=c.Get_Element("DBConnect");
        String pwd="";
        // PASSWORD takes precedence; PASSWORDC is used only when PASSWORD is absent and is
        // decrypted first; with neither key, an empty password is passed.
        if( c.containsKey("PASSWORD"))
        {	 pwd=c.Get_Element("PASSWORD");}
        else
        {
            if( c.containsKey("PASSWORDC"))
            {   
            	pwd=c.Get_Element("PASSWORDC");
            	pwd=this.app.crypter.decrypt(pwd);
            }
        }

        // MODE defaults to PERSONAL when it is missing or null.
        LuiAppConn ac=this.app.addUserDbConnection(connCode, c.Get_Element("NAME"), LuiString.NVL(c.Get_Element("MODE"), "PERSONAL") , c.Get_Element("USERNAME"), pwd, c.Get_Element("URL"), c.Get_Element("SCHEMA"));

        // When the owning object has no form, the form named by the application's FormID is used;
        // frm can still end up null.
        LuiAppForm frm=pProp.ownerObj.getForm();
        if( frm==null )
        {	 String curFrmID=this.app.getVal("FormID");
	     if( this.app.forms.containsKey(curFrmID) )
	     {	 frm=this.app.forms.get(curFrmID);}
        }

        // Connection is set only when it is absent or null, so an already chosen connection is
        // kept.
        if( this.app.properties.containsKey("Connection") )
        {   if( LuiString.is_null(this.app.getProperty("Connection"))) 
        	{	 this.app.setProperty("Connection", connCode);}
        }
        else
        {
            this.app.addProperty("Connection",connCode);
        }

        if( frm!=null )
        { frm.setConnectionProperty("");}

        if( c.containsKey("SQL") )
        {
        	String stmt=c.Get_Element("SQL");
            if( LuiString.is_not_null(stmt))
            {
                LuiDbConn lc=null;
                // Session mode 'C' borrows a pooled connection for this one statement and returns
                // it in finally; any other mode uses the connection's currentConnection and leaves
                // it open.
                if( ac.getSessionMode()=='C')
                {
                	lc=ac.connPool.GetFree( this.app.NLS.currentLang.locale, this.app.NLS.currentLang.code, this.app.code, this.app.getLuiSessionID(), this.app.getAppUser());
                } else {   lc=ac.currentConnection;}
                if( lc==null )
                {   this.app.msgWriter.write("LUI-00020", new String[] {". Lui:Null pointer detected!" });}
                try 
                {
                    lc.getSelectResult(stmt);
                    // Commits only when auto-commit is off, so the statement's effects persist in
                    // both cases.
                    if( !lc.getConnection().getAutoCommit() )	{	lc.commit();}
                }
                finally
                {
                	if( ac.getSessionMode()=='C' && lc!=null)	{	ac.connPool.SetFree(lc);}
                }
            }
        }
	}
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException	{ }
	/**
	 * Masks each semicolon as "#$", so "a;b" becomes "a#$b".
	 */
	@Override public String quoteMask(String prefixString, String Value)
	{
		return Value.replace(";", "#$");
	}
}
