/*
 * Plugin that reads and writes form-level properties. compute and findDependency share comp, which
 * finds the target form and records the calling property as a dependent of the named form
 * property. execute parses a name=value assignment and stores it on the form. Both paths use the
 * owner's form, or else the form named by FormID, and a FormID.prop prefix redirects them to
 * another registered form.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class FormProperty  implements LuiPlugin {

    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext){
        app=pContext;
    }
    
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return comp(pString, pProp, false);
    }

    /**
     * With pFindOnly set, comp only records the dependency and returns null; otherwise it returns
     * the computed value. A missing property is first created empty so that the dependency can
     * still be attached.
     */
    private String comp(String pString, LuiAppProp pProp, boolean pFindOnly) throws LuiException, SQLException{
        LuiAppForm frm=pProp.ownerObj.getForm();
        if (frm==null){
            String curFrmID=app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) return "";
            frm=app.forms.get(curFrmID);
        }
        if (LuiString.like(pString, "%.%")){
            // Only the first dot splits the name. For example, F2.Title targets Title on F2 when
            // F2 is registered; otherwise the whole string, dot included, stays the property name.
            String FrmID=pString.split("\\.", 2)[0];
            if (app.forms.containsKey(FrmID)) {
                frm=app.forms.get(FrmID);
                pString=pString.split("\\.", 2)[1];
            }
        }
        if (!frm.properties.containsKey(pString)){
            frm.addProperty(pString, "").setDepend(pProp);
            if (pFindOnly) return null;
            else return "";
        }else{frm.properties.get(pString).setDepend(pProp);
            if (pFindOnly) return null;
            else return LuiString.NVL(frm.properties.get(pString).getComputedProperty(), "");
        }
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        LuiAppForm frm=pProp.ownerObj.getForm();
        if (frm==null){
            String curFrmID=app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) return;
            frm=app.forms.get(curFrmID);
        }
        pString=LuiString.LTrim(pString);
        int eq=pString.indexOf("=");
        // The name is the text before the first '=', and the value is everything after it, so a
        // value that contains '=' is kept whole.
        String pc=pString.substring(0, eq);
        if (LuiString.like(pc, "%.%")){
            String FrmID=pc.split("\\.", 2)[0];
            if (app.forms.containsKey(FrmID)) {
                frm=app.forms.get(FrmID);
                pc=pc.split("\\.", 2)[1];
            }
        }
        String v=pString.substring(eq+1);
        frm.addProperty(pc, v);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        comp(pString, pProp, true);
    }
    
}
