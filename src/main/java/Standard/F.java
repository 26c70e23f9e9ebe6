/*
 * Reads or assigns the value of a form element named by a string, optionally prefixed with a form
 * ID and a dot. compute and findDependency both go through comp, which finds the form, registers
 * the calling property as dependent on the element's Value property and, unless only dependencies
 * are wanted, returns that value. execute parses "element=value" and pushes the new value into the
 * element. The form comes from the calling property's owner, or else from the form named by the
 * application's FormID value.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.HashMap;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class F implements LuiPlugin {
    /**
     * Set by setContext; every other method reads forms and values through it, so setContext must
     * run first.
     */
    LuiApplication app;
    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException
    {return comp(pString,  pProp , false);}
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        LuiAppForm frm=pProp.ownerObj.getForm();
        // When the owner has no form, the form named by FormID is used; if FormID names no known
        // form, nothing is assigned.
        if(frm==null)
          {String curFrmID=app.getVal("FormID");
           if(!app.forms.containsKey(curFrmID))return;
           frm=app.forms.get(curFrmID);
           }
        // The text before the first dot counts as a form ID only when such a form exists;
        // otherwise the whole string, dots included, is the element code. Example: with form
        // ORDERS known, "ORDERS.QTY=5" assigns 5 to element QTY of ORDERS.
        if(pString.indexOf(".")!=-1)
         {String frmID=pString.split("\\.", 2)[0];
          if(app.forms.containsKey(frmID))
            {frm=app.forms.get(frmID);
             pString=pString.split("\\.", 2)[1];
             }
          }
        // The split is at the first "=", so the value may itself contain "=": "A=x=y" assigns
        // "x=y" to A.
        int eq=pString.indexOf("=");
        if(eq<0)return;
        String sElCode=pString.substring(0,eq);
        String eElVal =pString.substring(eq+1);
        if(!frm.elements.containsKey(sElCode))return;
        LuiAppElement el=frm.elements.get(sElCode);
        // Elements without a Value property cannot take a value and are silently skipped.
        if(!el.properties.containsKey("Value"))return;
        app.changeSCN("NewValue");
        el.newValue(LuiString.NVL(eElVal, ""), null, null,"Y",false,false);
    }
    @Override
    public void findDependency(String pString, luiserver.LuiAppProp pProp) throws LuiException, SQLException
    {comp(pString, pProp, true);}
    public String comp(String pString, luiserver.LuiAppProp pProp,boolean pFindOnly) throws LuiException, java.sql.SQLException
     {LuiAppForm frm=pProp.ownerObj.getForm();
      if(frm==null)
        {String curFrmID=app.getVal("FormID");
         if(!app.forms.containsKey(curFrmID))return "";
         frm=app.forms.get(curFrmID);
         }
      if(pString.indexOf(".")!=-1)
        {String frmID=pString.split("\\.", 2)[0];
         if(app.forms.containsKey(frmID))
           {frm=app.forms.get(frmID);
            pString=pString.split("\\.", 2)[1];
             }
        }
      // The dependency is registered before the pFindOnly exit, so findDependency records it
      // without computing anything; an element without a Value property makes comp return null.
      if(frm.elements.containsKey(pString) &&
        frm.elements.get(pString).properties.containsKey("Value") )
        {frm.elements.get(pString).properties.get("Value").setDepend(pProp);
         if(pFindOnly)return null;
         // In a list form in QBE mode, a criterion entered for the current row takes precedence
         // over the element's computed value.
         if(frm.getType().equals("LIST") && LuiString.NVL(frm.getVal("Is_QBE_Mode"), "N").equals("Y"))
           {String currentRow=frm.getVal("CurrentRow");
            if(frm.listQBE.containsKey(currentRow))
               {HashMap<String, String> rowQBE = frm.listQBE.get(currentRow);
                if(rowQBE.containsKey(pString))
                   return rowQBE.get(pString);
                 }
            }
         String retval=LuiString.NVL(frm.elements.get(pString).properties.get("Value").getComputedProperty(), "");
         if(frm.elements.get(pString).properties.containsKey("DATA_TYPE")){
             String ldt=frm.elements.get(pString).getProperty("DATA_TYPE");
             // For data types whose empty-string mode uses a special symbol, a value equal to that
             // symbol is returned as an empty string.
             if("SPEC_SYMBOL_FOR_NULL".equals(app.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)
                     && app.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol.equals(retval)){
                 retval="";
             }
             if("SPEC_SYNBOL_FOR_EMPTY_STRING".equals(app.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)
                     && app.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol.equals(retval)){
                 retval="";
             }
         }
         return retval;
         }
      return null;}
}
