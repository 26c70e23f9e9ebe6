/*
 * Starts a row-processing task on a form. execute takes the form that owns the property, or else
 * the current FormID form, and returns silently if there is none. It then parses "ProcQueryRows:"
 * plus the argument and passes nine named values to procQueryRows of a new LuiTask bound to that
 * form. compute always returns "" and findDependency does nothing.
 */
package Standard;

import LuiCollection.LuiCollection_2;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;
import luiserver.LuiTask;

public class ProcQueryRows implements LuiPlugin {
    LuiApplication app=null;
    LuiTask task = null;
    LuiAppForm frm = null;

    @Override
    public void setContext(LuiApplication pContext) {
        this.app=pContext;
    }

    @Override
    public String compute(final String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return "";
    }

    @Override
    public void execute(final String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // Falls back to the current FormID form only when the property's owner has no form.
        frm = pProp.ownerObj.getForm();
        if (frm == null) {
            String curFrmID = app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) return;
            frm = app.forms.get(curFrmID);
        }
        LuiCollection_2 pCol    = new LuiCollection_2("ProcQueryRows:"+pString); // Разобрали параметры

        // A new task is created on each call; the field keeps only the most recent one.
        task = new LuiTask(frm);
        task.procQueryRows(pCol.Get_Element("ActionBefore"), pCol.Get_Element("ProcQueryRows"), pCol.Get_Element("ActionRow"), pCol.Get_Element("ActionRowEx"), pCol.Get_Element("ActionAfter"), pCol.Get_Element("Cancelable"), pCol.Get_Element("Title"),pCol.Get_Element("PercentText"),pCol.Get_Element("WorkText"));
    }
    @Override
    public void findDependency(final String pString, LuiAppProp pProp) throws LuiException, SQLException {} // Ничего не делаем
}
