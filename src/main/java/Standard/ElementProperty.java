/*
 * Reads and writes element properties on forms. compute and findDependency both go through comp,
 * which resolves an element.property or form.element.property reference and registers the calling
 * property as dependent on the target. compute returns the target's computed value, while
 * findDependency only records the dependency. execute parses element.property=value and sets that
 * property on an element of the current form.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class ElementProperty implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}

	public String comp(String pString,LuiAppProp pProp,boolean pFindOnly) throws LuiException, SQLException
    {   LuiAppForm frm=pProp.ownerObj.getForm();
	    if( frm==null )
	    {	 String curFrmID=app.getVal("FormID");
	         if( app.forms.containsKey(curFrmID) )
	         {	 frm=app.forms.get(curFrmID);}
	         else
	         {   return "";}
	    }
	    // form.element.property: a leading known form code switches the form
	    if( LuiString.like(pString, "%.%.%") )
	    {
		 // Split limit 2 keeps the rest intact: "F1.E1.P1" gives form F1 and "E1.P1". If F1 is not
		 // a form code, the whole string stays and its first word is taken as the element.
		 String FrmID=pString.split("\\.", 2)[0];
	     if( app.forms.containsKey(FrmID) )
	     {
	     	 frm=app.forms.get(FrmID);
	         pString=pString.split("\\.", 2)[1];
	     }
	    }
	    LuiAppElement el=null;
	    String elCode=null;
	    String propCode="";
	    elCode=LuiString.Extract_Word(pString, 1, ".");
	    propCode=LuiString.Extract_Word(pString, 2, ".");
	    if( frm.elements.containsKey(elCode) )
	    {
	    	el=frm.elements.get(elCode);
	        if( el.properties.containsKey(propCode) )
	        {
	        	el.properties.get(propCode).setDepend(pProp);
	            if( pFindOnly )
	            {	 return null;}
	            return LuiString.NVL(el.properties.get(propCode).getComputedProperty(),"");
	        }
	        else
	        {
	            // A missing property is created empty so the dependency has a target to attach to.
	            el.addProperty(propCode, "").setDepend(pProp);
	            if( pFindOnly )
	            {	 return null;}
	            return "";
	        }
	    }
        // An unknown element yields null rather than an empty string.
        return null;
    }
	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		LuiAppForm frm=pProp.ownerObj.getForm();
	    if( frm==null )
	    {	 String curFrmID=app.getVal("FormID");
	         if( app.forms.containsKey(curFrmID) )
	             frm=app.forms.get(curFrmID);
	         else {{return;}}
	    }
        LuiAppElement el=null;
        String elCode=null;
        String propCode="";
        String propVal="";
        pString=LuiString.LTrim(pString);
        // Splits at the first '=', so values may contain further '=' signs: "E1.WIDTH=a=b" sets
        // WIDTH to "a=b".
        int eq=pString.indexOf("=");
        String pc=pString.substring(0, eq);
        propVal=pString.substring(eq+1);
        elCode=LuiString.Extract_Word(pc, 1, ".");
        propCode=LuiString.Extract_Word(pc, 2, ".");
        if( frm.elements.containsKey(elCode) )
        {   el=frm.elements.get(elCode);
            el.addProperty(propCode, propVal);
	    }
	}
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{	comp(pString,pProp,true);
	}
	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{	return comp(pString,pProp,false);
	}
}
