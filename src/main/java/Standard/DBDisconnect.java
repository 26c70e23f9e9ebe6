/*
 * Closes and forgets a named user database connection. execute makes the argument end in a
 * semicolon, then reads the connection code from the DBDisconnect key. It disconnects the matching
 * entry and removes it from app.userDbConnections, then clears the application's Connection
 * property if it named that code. compute and findDependency do nothing.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppConn;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class DBDisconnect implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}
	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException	{ return null;}

	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		pString=LuiString.RTrim(pString);
        // Appends a semicolon only when one is missing, so "DEV" and "DEV;" parse alike.
        if( pString.charAt(pString.length()-1)!=';')
        {	pString=pString+';';}
        LuiCollection_2 col=new LuiCollection_2("DBDisconnect:"+pString);
        pString=col.Get_Element("DBDisconnect");
        LuiAppConn ac;
        if( this.app.userDbConnections.containsKey(pString))
        {
        	ac=this.app.userDbConnections.get(pString);
	        ac.disconnect();
	        this.app.userDbConnections.remove(pString);
        }
        // An unknown code is not an error: the Connection property is still checked and cleared if
        // it matches.
        if( this.app.properties.containsKey("Connection") && this.app.getProperty("Connection").equals(pString) )
	    {	this.app.setProperty("Connection","");}
	}
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }
}
