/*
 * Plugin that returns the full path of the form whose ID is held in the application value FormID.
 * If no form with that ID is registered, it returns an empty string; execute does nothing.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class FormFullPath implements LuiPlugin {
    
    LuiApplication app;
    
    @Override
    public void setContext(LuiApplication pContext){
        app = pContext;
    }
    
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // The form is found through the application's FormID value, not through the form that owns
        // the calling property.
        String curFrmID=app.getVal("FormID");
        if (app.forms.containsKey(curFrmID)){
            LuiAppForm frm=app.forms.get(curFrmID);
            return frm.getFullPath();
        }
        return "";
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
