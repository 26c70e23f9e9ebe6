/*
 * compute keeps a named counter per form in a property Counter_<name>: it returns the current
 * value and stores it plus one. Successive calls with the same name on one form return 0, 1, 2 and
 * so on.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import luiserver.LuiAppForm;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class FormCounter implements LuiPlugin
 {LuiApplication app;
  @Override
  public void  setContext(LuiApplication pContext)
    {app=pContext;
     }
  @Override
  public String  compute(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException
   {String retval="";
    LuiAppForm frm=pProp.ownerObj.getForm();
    if(frm==null)
      {String curFrmID=app.getVal("FormID");
       if(app.forms.containsKey(curFrmID))
         frm=app.forms.get(curFrmID);
       }
    // Without a form there is no counter, and an empty string is returned.
    if(frm==null)return retval;
    if(frm.properties.containsKey("Counter_"+pString))
      {retval=frm.getProperty("Counter_"+pString);
       // An empty stored value counts as 0.
       if(LuiString.is_null(retval))retval="0";
       }
    else
      {frm.addProperty("Counter_"+pString, "0");
       retval="0";
       }
    // A stored value that is not an integer makes Integer.valueOf throw NumberFormatException.
    Integer i=Integer.valueOf(retval);
    i=i+1;
    frm.addProperty("Counter_"+pString, String.valueOf(i));
    return retval;
    }
  @Override
  public void     execute(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException
  {throw new UnsupportedOperationException("Not supported yet.");}
  @Override
  public void     findDependency(String pString, luiserver.LuiAppProp pProp) throws LuiException, java.sql.SQLException
  {throw new UnsupportedOperationException("Not supported yet.");}
  }
