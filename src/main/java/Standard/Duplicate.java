/*
 * Calls duplicate on the current form. execute uses the owning object's form and falls back to the
 * form named by the application's FormID value. It does nothing if that form is unknown. compute
 * runs execute and returns an empty string.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class Duplicate implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}
	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		execute( pString, pProp );
		return "";
	}

	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
			LuiAppForm frm=pProp.ownerObj.getForm();
            if( frm==null )
            {	String curFrmID=app.getVal("FormID");
    	        if( app.forms.containsKey(curFrmID) )
    	        {	 frm=app.forms.get(curFrmID);}
    	        else
    	        {    return;}
            }
            frm.duplicate();
	}
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }
}
