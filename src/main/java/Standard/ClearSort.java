package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

/**
 * <pre>
 * This class implements to flush out SORT couplings of a list
 value fields in the ITEM elements with the Property SORT.
 After ClearSort, the selected fields are shown in an unsorted sequence.
 The selection is generated from the sequence of the data in the
 database.
Plugin Name: C_ClearSort
Category: List
Parameters:
    <displayed form code> : the code of the LIST form, from which the sorting couplings
need to delete.
 *</pre>
*
 */
public class ClearSort implements LuiPlugin {

    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
      return null;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        if(app.forms.containsKey(pString)){
            LuiAppForm frm=app.forms.get(pString);
            if("LIST".equals(frm.getType())){
                for(String ec:frm.elements.keySet()){
                    LuiAppElement el=frm.elements.get(ec);
                    if("ITEM".equals(el.getType())){
                        el.addProperty("SORT", "");
                    }
                }
                frm.makeEl4order();
            }
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }


}
