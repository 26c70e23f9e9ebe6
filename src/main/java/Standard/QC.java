/*
 * Resolves a "QC " property of a form for the calling property. compute takes the form that owns
 * pProp, or else the form registered under the application's current FormID. It returns null when
 * there is no such form or no property named "QC " + pString. Otherwise it marks pProp as
 * dependent on that form property and returns the property's value.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class QC implements LuiPlugin {
    LuiApplication app;
    /**
     * Reassigned on every compute, so it only holds the form from the most recent call.
     */
    LuiAppForm frm;

    @Override
    public void setContext( LuiApplication pContext ) {
     app = pContext;
 }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        frm = pProp.ownerObj.getForm();
        if( frm == null ) {
            String curFrmID = app.getVal("FormID");
            if( !app.forms.containsKey(curFrmID) ) {
                return null;
            } else {
                frm = app.forms.get(curFrmID);
            }
        }
        if(!frm.properties.containsKey("QC " + pString)) { return null; }
        // Registers the dependency before reading the value, so every successful lookup links
        // pProp to the QC property.
        frm.properties.get("QC " + pString).setDepend(pProp);
        return frm.getProperty("QC " + pString);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {

    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {

    }
}
