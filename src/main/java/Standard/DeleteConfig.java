/*
 * Deletes a user's saved form configuration from the metadata database. execute reads the form
 * code from the DeleteConfig key and the configuration by ID or NAME. It returns early when both
 * identifiers, the form code, the form or the application user is missing, and it clears the
 * form's current configuration values that match. When only a name is given, it first looks up the
 * matching ID. It then deletes the configuration row, its preferences and any
 * default-configuration preference pointing at it, and in a finally block returns the metadata
 * connection and refreshes the form's configuration list.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

	/**
	 * max(ID) makes several rows with the same app, form, configuration, name and user resolve to
	 * the largest ID, and it yields null when none match.
	 */
	private static final String STMT4SELECTCONF="select max(ID) from lui_t_user_config c where c.parent_app=? and c.parent_form=? \n"
											  + "and c.parent_config=? and c.name=? and c.user_name=?";
	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		LuiCollection_2 coll=new LuiCollection_2("DeleteConfig:"+pString);
		String name=coll.Get_Element("NAME");
        String id=coll.Get_Element("ID");
        // At least one of NAME or ID is needed; when both are given, the ID is used for the
        // deletes.
        if( LuiString.is_null(name) && LuiString.is_null(id)) {return;}

        String FormID=coll.Get_Element("DeleteConfig");
        if( LuiString.is_null(FormID)) {return;}

        String user_name=this.app.getAppUser();
        if( LuiString.is_null(user_name) ) {return;}
        if( !this.app.forms.containsKey(FormID) ) return;
	    LuiAppForm frm=this.app.forms.get(FormID);
	    frm.setVal("UserConfigurationShow","Y");
        // When deleting by name, id is still null here, so this comparison is repeated after the
        // lookup below.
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
                id=run(lc, STMT4SELECTCONF, parent_app, parent_form, parent_config, name, user_name);
                if( LuiString.is_null(id) )
                return;
		        if( frm.getVal("UserConfiguration").equals(id) )
		        {frm.setVal("UserConfiguration", "");}
            }
            // Deletes the configuration row, then the preferences tied to it by usrcfg_id, then
            // the user's DEF_USER_CFG preference whose value is this id; the id is bound as text
            // and cast to numeric in SQL.
            run(lc, "delete from lui_t_user_config where id=cast(? as numeric)", id);
            run(lc, "delete from lui_t_user_pref where usrcfg_id=cast(? as numeric)", id);
            run(lc, "delete from lui_t_user_pref p where p.user_name=? and p.form_code=? and p.config_code=? and p.app_code=? and p.property_code='DEF_USER_CFG' and p.element_code is null and p.value=?", this.app.getAppUser(), parent_form, frm.getConfigCode(), this.app.code, id);
        }
        finally
        {
            // This also runs on an SQL failure and on the early return after an empty lookup, so
            // the pooled connection goes back to the pool and the list is refreshed.
            this.app.metaConnPool.SetFree(lc);
            frm.setUsrConfigListProperty();
        }
	}
	// Runs stmt with the values bound to its ?s in turn; the first column of its first row, or null.
	private static String run(LuiDbConn lc, String stmt, String... values) throws SQLException
	{
		try (PreparedStatement ps=lc.getConnection().prepareStatement(stmt))
		{
			for (int i=0; i<values.length; i++) ps.setString(i+1, values[i]);
			// Statements without a result set, such as the deletes, return null.
			if (!ps.execute()) return null;
			ResultSet rs=ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }

}
