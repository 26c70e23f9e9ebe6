/*
 * Deletes stored user preferences for the current user on every loaded form that shares a window
 * with the named form. execute resolves the form from its argument's first word and reads its
 * WindowID. It then runs one parameterised delete per matching form on a single metabase
 * connection, keyed by user, form code, configuration code, application code and user
 * configuration id. It returns without action when no form code or user is given or the form is
 * not loaded.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

/**
 *
 * <pre>The C_ClearVisual plugin deletes the "visual memory" appeared on the FORMs with the given code.<br>
 * The plugin can be called with any form that belongs to the application defined by the currently used UserConfiguration. <br>
 * The deleting takes place only for the currently used UserConfiguration and form.
 * </pre>
 */
public class ClearVisual implements LuiPlugin {

    LuiApplication app;

    /**
     * The last parameter is bound as text and cast to numeric, and coalesce makes a null usrcfg_id
     * match 0.
     */
    private static final String STMT4DEL =
        "Delete from lui_t_user_pref where user_name=?"
            + " and form_code=? and config_code=?"
            + " and app_code=?"
            + " and coalesce(usrcfg_id,0)=cast(? as numeric)";
    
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
        // The 'ClearVisual:' prefix makes the argument's first word the value of key ClearVisual,
        // read as the form code.
        LuiCollection_2 coll=new LuiCollection_2("ClearVisual:"+pString);
        LuiDbConn lc=null;
        String FormID=coll.Get_Element("ClearVisual");
        if(LuiString.is_null(FormID))return;
        String user_name=app.getAppUser();
        if(LuiString.is_null(user_name))return;
        if(!app.forms.containsKey(FormID))return;
        LuiAppForm frm=app.forms.get(FormID);
        String win=frm.getVal("WindowID");
        try{
            lc=app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
            // Every loaded form is checked against the named form's WindowID, so the forms opened
            // in that same window are cleared as well.
            for(String frmid:app.forms.keySet()){
                frm=app.forms.get(frmid);
                if(!win.equals(frm.getVal("WindowID")))continue;
                String form_code=frm.getCode();
                String app_code=app.code;
                String config_code=frm.getConfigCode();
                // A form with no UserConfiguration binds '0', which deletes rows whose usrcfg_id
                // is 0 or null.
                String id=LuiString.NVL(frm.getVal("UserConfiguration"),"0");
                // Each statement is closed by try-with-resources; the one connection serves the
                // whole loop and is returned once in the finally.
                try(PreparedStatement ps=lc.getConnection().prepareStatement(STMT4DEL)){
                    ps.setString(1, user_name);
                    ps.setString(2, form_code);
                    ps.setString(3, config_code);
                    ps.setString(4, app_code);
                    ps.setString(5, id);
                    ps.executeUpdate();
                }
            }
        }finally{
            if(lc!=null){
                app.metaConnPool.SetFree(lc);
            }
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }

}
