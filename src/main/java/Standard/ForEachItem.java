/*
 * compute expands a template once for each ITEM element of the form and joins the results. The
 * template is unmasked, "{Iterate" becomes "{", and an optional "(delimiter)" prefix sets the
 * separator, which defaults to a comma. Each ITEM element receives the template as its ForEachItem
 * property, and the value is read back computed in that element's context.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class ForEachItem implements LuiPlugin {
    LuiApplication app;
    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        pString=luiserver.LuiParser.reMask(pString);
        pString=pString.replace("{Iterate", "{");
        String retval="";
        LuiAppForm frm=pProp.ownerObj.getForm();
        if(frm==null)
          {String curFrmID=app.getVal("FormID");
           if(!app.forms.containsKey(curFrmID))return "";
           frm=app.forms.get(curFrmID);
           }
        String delimiter=",";
        // "(;)x" gives delimiter ";" and template "x"; without a closing parenthesis the comma
        // stays and the text is kept as it is.
        if(pString.startsWith("("))
          {int cb=pString.indexOf(")");
           if(cb>0)
             {delimiter=pString.substring(1, cb);
              pString=pString.substring(cb+1);
              }
           }
        // Elements are visited in elSort order, so the joined output follows that order.
        for (int i=0; i< frm.elements.size(); i++)
         {luiserver.LuiAppElement el= frm.elSort(i);
          if(el.getType().equals("ITEM"))
           {el.addProperty("ForEachItem", pString);
            // The separator is added only after a non-empty result, so empty expansions at the
            // start add no leading delimiters.
            if(LuiString.is_not_null(retval))retval=retval +delimiter ;
            retval=retval+ el .getProperty("ForEachItem");
            }
          }
        return retval;
        }
    @Override
    public void execute(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException {
    }
    @Override
    public void findDependency(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }  
}
