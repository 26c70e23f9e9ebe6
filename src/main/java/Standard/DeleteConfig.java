package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class DeleteConfig implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}
	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException	{ return null;}

	private static final String STMT4SELECTCONF="select max(ID) from lui_t_user_config c where c.parent_app='<parent_app>' and c.parent_form='<parent_form>' \n"
											  + "and c.parent_config='<parent_config>' and c.name='<name>' and c.user_name='<user_name>'";
	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		LuiCollection_2 coll=new LuiCollection_2("DeleteConfig:"+pString);
		String name=coll.Get_Element("NAME");
        String id=coll.Get_Element("ID");
        if( LuiString.is_null(name) && LuiString.is_null(id)) {return;}

        String FormID=coll.Get_Element("DeleteConfig");
        if( LuiString.is_null(FormID)) {return;}

        String user_name=this.app.getAppUser();
        if( LuiString.is_null(user_name) ) {return;}
        if( !this.app.forms.containsKey(FormID) ) return;
	    LuiAppForm frm=(LuiAppForm)this.app.forms.get(FormID);
	    frm.setVal("UserConfigurationShow","Y");
        if( frm.getVal("UserConfiguration").equals(id) )
        {	 frm.setVal("UserConfiguration", "");}

        if( frm.getVal("UserConfigurationName").equals(name) )
        {	 frm.setVal("UserConfigurationName", "");}

	    String parent_form=frm.getProperty("FEATURE");
        String parent_app=this.app.code;
        String parent_config=frm.getConfigCode();
        LuiDbConn lc=this.app.metaConnPool.GetFree( this.app.NLS.currentLang.locale, this.app.NLS.currentLang.code, this.app.code, this.app.getLuiSessionID(), this.app.getAppUser());
        try
        {
            if( LuiString.is_null(id) )
            {
                String stmt=STMT4SELECTCONF.replace("<parent_app>", parent_app);
                stmt=stmt.replace("<parent_form>", parent_form);
                stmt=stmt.replace("<parent_config>", parent_config);
                stmt=stmt.replace("<user_name>", user_name);
                // quotes doubled so the name stays inside its SQL literal
		        stmt=stmt.replace("<name>", name.replace("'", "''"));
                id=lc.getSelectResult(stmt);
                if( LuiString.is_null(id) )
                return;
		        if( frm.getVal("UserConfiguration").equals(id) )
		        {frm.setVal("UserConfiguration", "");}
            }
            // quotes doubled so the id stays inside its SQL literal
            String idLit=id.replace("'", "''");
            lc.executeDML("delete from lui_t_user_config where id='"+idLit+"'");
            lc.executeDML("delete from lui_t_user_pref where usrcfg_id='"+idLit+"'");
            lc.executeDML("delete from lui_t_user_pref p where p.user_name='"+this.app.getAppUser()+"' and p.form_code='"+parent_form+"' and p.config_code='"+frm.getConfigCode()+"' and p.app_code='"+this.app.code+"' and p.property_code='DEF_USER_CFG' and p.element_code is null and p.value='"+idLit+"'");
        }
        finally
        {
            this.app.metaConnPool.SetFree(lc);
            frm.setUsrConfigListProperty();
        }
	}
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }

}
