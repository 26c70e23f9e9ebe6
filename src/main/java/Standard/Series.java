/*
 * Looks up the Series property of a named element on a form and returns its computed value. In
 * both modes it first records the calling property as a dependent of that Series property.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class Series implements LuiPlugin
{
    LuiApplication app;
    
    @Override
    public void setContext(LuiApplication pContext)
    {
        app = pContext;    
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        return comp(pString, pProp, false);
    }
    
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        comp(pString, pProp, true);
    }
    
    public String comp(String pString, LuiAppProp pProp, boolean pFindOnly) throws LuiException, SQLException
    {
        // Uses the owning object's form and falls back to the current form named by FormID. An
        // unknown form yields "" rather than null.
        LuiAppForm frm = pProp.ownerObj.getForm();
        if (frm==null){
                String curFrmID = app.getVal("FormID");
                if(!app.forms.containsKey(curFrmID)) return "";
                frm = app.forms.get(curFrmID);
        }
        if(frm.elements.containsKey(pString) && frm.elements.get(pString).properties.containsKey("Series"))
        {
            // The dependency is registered before the pFindOnly check, so findDependency records
            // the link without computing anything. A missing element or Series property returns
            // null.
            frm.elements.get(pString).properties.get("Series").setDepend(pProp);
            if(pFindOnly) return null;
            return LuiString.NVL(frm.elements.get(pString).properties.get("Series").getComputedProperty(),"");
        }
        else return null;
    }
}
