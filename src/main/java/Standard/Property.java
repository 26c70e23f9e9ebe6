/*
 * Reads and sets a named property by walking up a chain of owner objects. The walk starts at the
 * owner of the calling property and stops at the first object that has the name. Otherwise it
 * follows that object's Parent value: Application or Form move to its own owner, and any other
 * value names an element of the form. The walk ends with no result when an object has no Parent or
 * the named element is absent. compute returns the computed value, or "" for a null value, and
 * findDependency only registers the dependency. execute parses "name=value" and stores the value
 * on the first object in the chain that has the name.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiAppWFE;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

/**
 * Установка и чтение свойства
 */
public class Property implements LuiPlugin {
    LuiApplication app;
    @Override
    public void setContext(LuiApplication pContext) { this.app=pContext; }

    @Override
    public String compute(final String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return comp(pString,pProp, false);
    }

    private String comp(final String pString, LuiAppProp pProp, boolean pFindOnly) throws LuiException, SQLException {
        // The form is resolved once, before the walk; with no owner form and no current form, the
        // result is null.
        LuiAppForm frm = pProp.ownerObj.getForm();  if (frm==null) { String curFrmID = app.getVal("FormID"); if (!app.forms.containsKey(curFrmID)) return null;  frm = app.forms.get(curFrmID); }
        boolean B=true; LuiAppWFE ownerObj = pProp.ownerObj;
        while (B) {
            B=false;
            if (ownerObj.properties.containsKey(pString)) {
                // The caller is registered as dependent before either return, so compute and
                // findDependency both record the dependency.
                ownerObj.properties.get(pString).setDepend(pProp);
                if (pFindOnly) return null;
                return LuiString.NVL(ownerObj.properties.get(pString).getComputedProperty(),""); }
            if (ownerObj.properties.containsKey("Parent")) {
                String parent = ownerObj.getProperty("Parent");
                if (parent.equals("Application")) {
                    ownerObj = ownerObj.ownerObj;
                    B = true;
                } else
                if (parent.equals("Form")) {
                    ownerObj = ownerObj.ownerObj;
                    B = true;
                } else {
                    // Element parents are looked up in the form resolved at the start; a name not
                    // found there ends the walk.
                    if (frm.elements.containsKey(parent)) {
                        ownerObj = frm.elements.get(parent);
                        B = true;
        } } } }
        return null; // Нет такого свойства
    }
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        pString = LuiString.LTrim(pString);
        // Only the first "=" splits, so "A=b=c" sets property A to "b=c".
        int eq = pString.indexOf("="); // Ищем первое =
        String pc = pString.substring(0, eq);
        String v = pString.substring(eq + 1);
        boolean B = true; LuiAppWFE ownerObj = pProp.ownerObj;
        while (B) {
            B = false;
            // The value replaces the property on the first owner that holds it; if no owner in the
            // chain has it, nothing is stored.
            if (ownerObj.properties.containsKey(pc)) { ownerObj.addProperty(pc, LuiString.NVL(v, "")); return; }
            else
            if (ownerObj.properties.containsKey("Parent")) {
                String parent = ownerObj.getProperty("Parent");
                if (parent.equals("Application")) {
                    ownerObj = ownerObj.ownerObj;
                    B = true;
                } else
                if (parent.equals("Form")) {
                    ownerObj = ownerObj.ownerObj;
                    B = true;
                } else {
                    // Unlike comp, the current FormID form is looked up again for each element
                    // parent.
                    String curFrmID = app.getVal("FormID");
                    if (app.forms.containsKey(curFrmID) && app.forms.get(curFrmID).elements.containsKey(parent)) {
                        ownerObj = app.forms.get(curFrmID).elements.get(parent);
                        B = true;
    } } } } // Нет такого свойства
    }

    @Override
    public void findDependency(final String pString, LuiAppProp pProp) throws LuiException, SQLException {
        comp(pString,pProp, true);
    }
}
