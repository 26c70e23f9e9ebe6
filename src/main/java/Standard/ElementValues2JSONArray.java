/*
 * Builds a JSON array describing every element of a form that has a Value property. compute picks
 * the form named by its argument, with semicolons removed. When the argument is null, it uses the
 * owning object's form or the application's FormID form. An unknown form yields an empty string
 * rather than an array. Elements are walked in elSort order, and each becomes an object of code,
 * name, value, type, data type, visibility, sequence, format and key flag.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class ElementValues2JSONArray implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}

	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException
    {	LuiAppForm frm=null;
	    String retVal="";
	 
	    if( LuiString.is_not_null(pString) )
	    {
	    	pString=pString.replace(";", "");
	        if( !app.forms.containsKey(pString) )
	          return "";
	        frm=app.forms.get(pString);
	    }
	    else
	    {
	        frm=pProp.ownerObj.getForm();
	        if( frm==null )
	        {	 pString=app.getVal("FormID");
	             if( !app.forms.containsKey(pString) )
	              return "";
	             frm=app.forms.get(pString);
	        }
	    }
	    LuiAppElement el=null;
	    LuiCollection_2 elCol=null;
	    for( int i=0; i<frm.elements.size();i++)
	    {
	    	el=frm.elSort(i);
	        if( el.properties.containsKey("Value") )
	        {
	        	elCol=new LuiCollection_2("")	;
	            elCol.Add_Element("code", el.getCode());
	            elCol.Add_Element("name", el.getName4show());
	            elCol.Add_Element("value", el.getProperty("Value"));
	            elCol.Add_Element("type", el.getType());
	            // DATA_TYPE defaults to CHAR; the other properties are passed on as stored.
	            elCol.Add_Element("datatype", LuiString.NVL(el.getProperty("DATA_TYPE"),"CHAR"));
	            elCol.Add_Element("visible", el.getProperty("VISIBLE"));
	            elCol.Add_Element("seq", el.getProperty("Seq"));
	            elCol.Add_Element("format", el.getProperty("FORMAT"));
	            elCol.Add_Element("pk", el.getProperty("FOR_UNIQUE_KEY"));
	            // A comma is added before every object but the first, so a form with no valued
	            // elements yields "[]".
	            if( LuiString.is_not_null(retVal) ) {retVal=retVal+",";}
	            retVal=retVal+ elCol.ToJSON();
	        }
	    }
	    return ("["+retVal+"]");
    }
	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }
}
