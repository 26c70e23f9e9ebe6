/*
 * Opens another form and returns whatever that form leaves in the FormRetVal property. The Form
 * parameter names the form; the other parameters are passed on as a string together with the
 * calling form's ID. FormRetVal is cleared first, so a form that sets nothing yields an empty
 * string. execute calls compute and discards the result.
 */
package Standard;

import LuiCollection.LuiCollection_2;

import LuiExceptionMsg.LuiException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class Form implements LuiPlugin {
    LuiApplication app;
    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException
    {LuiAppForm frm=pProp.ownerObj.getForm();
     if(frm==null)
       {String curFrmID=app.getVal("FormID");
        if(!app.forms.containsKey(curFrmID))return "";
        frm=app.forms.get(curFrmID);
        }
       app.setProperty("FormRetVal", "");
       LuiCollection_2 fcol=new LuiCollection_2("Form:"+pString);
       String form=fcol.Get_Element("Form");
       fcol.remove("Form");
       String params=fcol.toString();
       app.executeForm(form, params,frm.getFormID(),"");
       return app.getProperty("FormRetVal");
       }
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException
     {compute(pString, pProp);}
    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, java.sql.SQLException
     {}
  }
