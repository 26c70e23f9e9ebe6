/*
 * Builds a JSON array that describes the readable ITEM elements of one form, giving each element's
 * code, display name, Seq, raw SORT value, sort direction and null placement. compute turns its
 * argument into a semicolon-terminated key list and reads MODE from it, defaulting to SORT. It
 * takes the form named under the OrderBy2JSONArray key, or else the caller's owning form, or else
 * the application's current FormID. MODE then selects the elements that have a SORT value (SORT),
 * those without one (NOT_SORT), or every readable item (ALL). execute and findDependency do
 * nothing.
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

//---------------------------------------------------------------------------------------------------------------------------------------
public class OrderBy2JSONArray  implements LuiPlugin{

    /**
     * Set by setContext; compute reads app.forms and app.getVal through it, so setContext must run
     * first.
     */
    LuiApplication app;

//---------------------------------------------------------------------------------------------------------------------------------------
    public void setContext(LuiApplication pContext){
        app = pContext;
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
      LuiAppForm frm=null;
      pString=LuiString.RTrim(LuiString.NVL(pString,""));
      // Null input becomes "" and trailing blanks are trimmed before the check, so an empty or
      // space-ended argument still gets exactly one terminating ';'.
      if(pString.isEmpty()||pString.charAt(pString.length()-1)!=';')pString=pString+";";
      // The plugin name is prefixed to the text so that frmID below can be read under the key
      // OrderBy2JSONArray.
      LuiCollection_2 pcol = new LuiCollection_2("OrderBy2JSONArray:"+pString);
      String mode=LuiString.NVL(pcol.Get_Element("MODE"),"SORT");
      String frmID = pcol.Get_Element("OrderBy2JSONArray");
      String retVal="";
      String sort="";
      if(LuiString.is_not_null(frmID)){
        if(!app.forms.containsKey(frmID)){
          // An unknown explicit form ID yields "", not "[]".
          return "";
        }else{
            frm = app.forms.get(frmID);
        }
      }else{
        // With no explicit ID, the property's owning form is used, then the application's FormID
        // value; an unknown FormID also yields "".
        frm=pProp.ownerObj.getForm();
        if(frm==null){
          pString=app.getVal("FormID");
          if(!app.forms.containsKey(pString)){
            return "";
          }else{
            frm = app.forms.get(pString);
          }
        }
      }

      LuiAppElement el=null;
      LuiCollection_2 elCol=null;

      // Entries appear in the iteration order of frm.elements.
      for(String elcode : frm.elements.keySet()){
        el = frm.elements.get(elcode);

        if(el.getType().equals("ITEM") && el.getProperty("Read").equals("Y")){

          // The trimmed value drives the tests below, while the untrimmed SORT property is what
          // gets emitted as "sort".
          sort = el.getProperty("SORT").trim();
// SORT=01234 MODE=SORT
// SORT=   56 MODE=SORT
// SORT=01234 MODE=ALL
// SORT=-01234 else
// SORT='' MODE=NOT_SORT

          if((LuiString.is_not_null(sort) && mode.equals("SORT"))||
             (LuiString.is_null(sort) && mode.equals("NOT_SORT"))||
             mode.equals("ALL")){
            elCol = new LuiCollection_2(""); 
            elCol.Add_Element("code",el.getCode());
            elCol.Add_Element("name",el.getName4show());
            elCol.Add_Element("seq", el.getProperty("Seq"));
            elCol.Add_Element("sort", el.getProperty("SORT"));
            // Example mapping: "-01" gives desc with nulls last, "-5" gives desc with nulls first,
            // "01" gives asc with nulls first, "3" gives asc with nulls last, and an empty SORT
            // leaves both fields "".
            if(LuiString.is_not_null(el.getProperty("SORT"))){
              if(LuiString.like(sort,"-%")){
                elCol.Add_Element("ad", "desc");
                if(LuiString.like(sort,"-0%")){
                  elCol.Add_Element("sort_nulls", "last");
                }else{
                  elCol.Add_Element("sort_nulls", "first");
                }
              }else{
                elCol.Add_Element("ad", "asc");
                if(LuiString.like(sort,"0%")){
                  elCol.Add_Element("sort_nulls", "first");
                }else{
                  elCol.Add_Element("sort_nulls", "last");
                }
              }
            }else{
                elCol.Add_Element("ad", "");
                elCol.Add_Element("sort_nulls", "");           
            }
            // A comma goes only between entries, so no matching element gives "[]".
            if(LuiString.is_not_null(retVal))retVal+=",";
            retVal+=elCol.ToJSON();
          }
        }
      }
      return "["+retVal+"]";
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }
//---------------------------------------------------------------------------------------------------------------------------------------
}
