/*
 * Asks the client to open an editor for a form field. execute finds the form from the owner of
 * pProp, or else from the application's current FormID. It looks up the element whose key is
 * pString, and only for FIELD or ITEM elements queues an "Editor" command carrying the form ID and
 * element code. A missing form or element sends nothing, and compute always returns an empty
 * string.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiClCommandWriter;
import luiserver.LuiPlugin;

public class RTeditor implements LuiPlugin {
    LuiApplication app;
    LuiClCommandWriter cw;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
        // The command writer is taken from app here, so setContext must run before execute.
        cw = app.commandWriter;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {

        return "";
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {

        LuiAppForm frm = pProp.ownerObj.getForm();
        if( frm == null ) {
            String curFrmID = app.getVal("FormID");
            if( app.forms.containsKey(curFrmID) ) {
                frm = app.forms.get(curFrmID);
            }
        }
        if( frm == null ) {
            return;
        }


        if( frm.elements.containsKey(pString) ) {
            LuiAppElement el = frm.elements.get(pString);
            if( el.getType().equals("FIELD") || el.getType().equals("ITEM") ) {
                // The group is named after pString, giving one "RTeditor for …" group per
                // requested element.
                LuiClCommandGroup XMLcg = cw.addGroup("RTeditor for " + pString);
                LuiClCommand XMLcmd = XMLcg.addCommand("Editor");
                XMLcmd.addScaPar("FormID", frm.getFormID());
                // The element's code is sent rather than pString, the key it was found under.
                XMLcmd.addScaPar("Field",el.getCode() );
            }
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {

    }
}
