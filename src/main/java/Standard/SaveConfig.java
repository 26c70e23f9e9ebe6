/*
 * Saves the current form's user configuration to the lui_t_user_config, lui_t_user_condition and
 * lui_t_user_pref tables over a metadata connection. The configuration covers sort order, QBE
 * conditions, the default flag and the QBE_NOT setting. execute finds an existing configuration by
 * app, form feature, config code, name and user, or inserts a new one with a sequence id. It then
 * rewrites the conditions, copies preferences from the previously loaded configuration and updates
 * the default and QBE_NOT preference rows. Statements are built by replacing <placeholder> tokens
 * in the constant templates. The finally block releases the connection, refreshes the form's
 * configuration list and loads the saved configuration.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.HashMap;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class SaveConfig implements LuiPlugin
{
  /**
   * The id is taken from sequence lui_q_user_config before this insert runs.
   */
  private static final String STMT4INSERTCONF="INSERT INTO lui_t_user_config(id,parent_app,parent_form,parent_config,name,order_by,menu_appr,user_name)\n" +
"VALUES (<id>,'<parent_app>','<parent_form>','<parent_config>','<name>','<order_by>','<menu_appr>','<user_name>');";

 /**
  * max(ID) yields a single id even if several rows share the same app, form, config, name and
  * user.
  */
 private static final String STMT4SELECTCONF=
"select max(ID) from lui_t_user_config c where c.parent_app='<parent_app>' and c.parent_form='<parent_form>' \n" +
 "and c.parent_config='<parent_config>' and c.name='<name>' and c.user_name='<user_name>'";

 private static final String STMT4UPDATECONF=
"update lui_t_user_config c SET\n" +
"menu_appr='<menu_appr>',\n" +
"name='<name>',\n" +
"order_by='<order_by>'\n" +
"where c.id=<id>";

 /**
  * Clears all conditions of an existing configuration so that the reinserted set matches the
  * form's current QBE exactly.
  */
 private static final String STMT4DELCOND=
"delete from lui_t_user_condition c where c.usrcfg_id=<id>";

 private static final String STMT4INSERTCOND=
"INSERT INTO lui_t_user_condition(row_number,column_code,condition,usrcfg_id)\n" +
"VALUES (<row_number>,'<column_code>','<condition>',<id>)";

/**
 * Removes preference rows already attached to the target id so the copy in STMT4INSPREF1 does not
 * duplicate them.
 */
private static final String STMT4DELPREF1=
"delete from lui_t_user_pref p\n" +
"where p.app_code='<app_code>' and\n" +
"p.form_code='<form_code>' and\n" +
"p.config_code='<config_code>' and\n" +
"p.user_name='<user_name>' and\n" +
"p.usrcfg_id=<id>";

/**
 * Copies the old configuration's preferences onto the new id; coalesce maps a null usrcfg_id to 0,
 * which matches old_id's default of "0".
 */
private static final String STMT4INSPREF1=
"INSERT INTO lui_t_user_pref\n" +
"(\n" +
"  value,\n" +
"  user_name,\n" +
"  element_code,\n" +
"  form_code,\n" +
"  property_code,\n" +
"  config_code,\n" +
"  app_code,\n" +
"  work_place,\n" +
"  usrcfg_id\n" +
")\n" +
"select \n" +
"  value,\n" +
"  user_name,\n" +
"  element_code,\n" +
"  form_code,\n" +
"  property_code,\n" +
"  config_code,\n" +
"  app_code,\n" +
"  work_place,\n" +
"  <id>\n" +
"  from lui_t_user_pref p where \n" +
"  p.app_code='<app_code>' and\n" +
"  p.form_code='<form_code>' and\n" +
"  p.config_code='<config_code>' and\n" +
"  p.user_name='<user_name>' and\n" +
"  coalesce(p.usrcfg_id,0)='<old_id>'";

/**
 * The default marker is a DEF_USER_CFG row with no element_code whose value is the configuration
 * id; all such rows for this user and form are removed before one is inserted.
 */
private static final String STMT4DELPREF2=
"delete from lui_t_user_pref p\n" +
"where p.app_code='<app_code>' and\n" +
"p.form_code='<form_code>' and\n" +
"p.config_code='<config_code>' and\n" +
"p.user_name='<user_name>' and\n" +
"p.element_code is null and\n" +
"p.property_code='DEF_USER_CFG'";

private static final String STMT4INSPREF2=
"INSERT INTO \n" +
" lui_t_user_pref\n" +
"(\n" +
"  value,\n" +
"  user_name,\n" +
"  form_code,\n" +
"  property_code,\n" +
"  config_code,\n" +
"  app_code\n" +
")\n" +
"VALUES (\n" +
"  '<id>',\n" +
"  '<user_name>',\n" +
"  '<form_code>',\n" +
"  'DEF_USER_CFG',\n" +
"  '<config_code>',\n" +
"  '<app_code>'\n" +
")";

/**
 * Removes the default marker only when it points at this configuration, so another configuration's
 * default stays.
 */
private static final String STMT4DELPREF3=
"delete from lui_t_user_pref p\n" +
"where p.app_code='<app_code>' and\n" +
"p.form_code='<form_code>' and\n" +
"p.config_code='<config_code>' and\n" +
"p.user_name='<user_name>' and\n" +
"p.element_code is null and\n" +
"p.value='<id>' and\n" +
"p.property_code='DEF_USER_CFG'";

/**
 * Per-configuration property row, used here only for QBE_NOT.
 */
private static final String STMT4DELPREF4=
"delete from lui_t_user_pref p\n" +
"where p.app_code='<app_code>' and\n" +
"p.form_code='<form_code>' and\n" +
"p.config_code='<config_code>' and\n" +
"p.user_name='<user_name>' and\n" +
"p.element_code is null and\n" +
"p.property_code='<prop_code>' and\n" +
"p.usrcfg_id=<id>";

private static final String STMT4INSPREF4=
"INSERT INTO \n" +
" lui_t_user_pref\n" +
"(\n" +
"  value,\n" +
"  user_name,\n" +
"  form_code,\n" +
"  property_code,\n" +
"  config_code,\n" +
"  app_code,\n" +
"  usrcfg_id\n" +
")\n" +
"VALUES (\n" +
"  '<value>',\n" +
"  '<user_name>',\n" +
"  '<form_code>',\n" +
"  '<prop_code>',\n" +
"  '<config_code>',\n" +
"  '<app_code>',\n" +
"  '<id>'\n" +
")";

  LuiApplication app;

  // doubles single quotes so a value can be placed inside a quoted SQL literal
  private static String sqlQuote(String s)
  {
    return s == null ? null : s.replace("'", "''");
  }

  public void setContext(LuiApplication pContext)
  {
    this.app= pContext;
  } //setContext()

  /**
   * Returns null; this plugin works only through execute.
   */
  public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
  {
      return null;
  }


  public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
  {
    String id=null;
    // The "SAVE_CONFIG:" prefix makes the leading text of pString the value of the SAVE_CONFIG
    // key, which is the form id.
    LuiCollection_2 coll =new LuiCollection_2("SAVE_CONFIG:"+ pString);
    String FormID =coll.Get_Element("SAVE_CONFIG");
     String user_name=sqlQuote(this.app.getAppUser()); // goes only into the SQL literals below
     // Returns without saving when there is no user, the form is unknown or the name is empty.
     if (LuiString.is_null(user_name)) return;
     if (!this.app.forms.containsKey(FormID)) return;
     String menu_appr=coll.Get_Element("MENU");
     String is_default=coll.Get_Element("DEFAULT");
     String name=coll.Get_Element("NAME");
     if (LuiString.is_null(name)) return;
     LuiAppForm frm=this.app.forms.get(FormID);
     String parent_form=frm.getProperty( "FEATURE");
     String parent_app=app.code;
     String parent_config=frm.getConfigCode();
     // Sort order is collected as element code to SORT property pairs from el4order and stored as
     // the collection's string form.
     LuiCollection_2 order_by=new LuiCollection_2("");
     frm.setVal("UserConfigurationShow","Y");
     for(int i=0;i< frm.el4order.size();i++){
       order_by.Add_Element(frm.el4order.get(i).getCode(),
                       frm.el4order.get(i).getProperty("SORT"));
     }
     // Metadata connection borrowed from the pool; the finally block returns it even when a
     // statement fails.
     LuiDbConn  lc=app.metaConnPool.GetFree(this.app.NLS.currentLang.locale,
                              this.app.NLS.currentLang.code,
                              this.app.code,
                              this.app.getLuiSessionID(),
                              this.app.getAppUser());
     try{
       String stmt= STMT4SELECTCONF.replace( "<parent_app>", parent_app);
       stmt=stmt.replace("<parent_form>",parent_form);
       stmt=stmt.replace("<parent_config>",parent_config);
       stmt=stmt.replace("<user_name>",user_name);
       stmt=stmt.replace("<name>", sqlQuote(name));
       id=lc.getSelectResult(stmt);
       // With no matching row a new configuration is inserted; otherwise the found id is updated
       // in place.
       if (LuiString.is_null(id)) {
         id=lc.NextVal("lui_q_user_config");
         stmt= STMT4INSERTCONF.replace( "<parent_app>", parent_app);
         stmt=stmt.replace("<parent_form>",parent_form);
         stmt=stmt.replace("<parent_config>",parent_config);
         stmt=stmt.replace("<user_name>",user_name);
         stmt=stmt.replace("<id>",id);
         stmt=stmt.replace("<name>", sqlQuote(name));
         stmt=stmt.replace("<order_by>",sqlQuote(order_by.toString()));
         stmt=stmt.replace("<menu_appr>",sqlQuote(menu_appr));
         lc.executeDML(stmt);
       }
       else
       {
         stmt= STMT4UPDATECONF.replace( "<id>", id);
         stmt=stmt.replace("<name>", sqlQuote(name));
         stmt=stmt.replace("<order_by>",sqlQuote(order_by.toString()));
         stmt=stmt.replace("<menu_appr>",sqlQuote(menu_appr));
         lc.executeDML(stmt);
         // Conditions are deleted only on update, because a freshly inserted id has none yet.
         stmt= STMT4DELCOND.replace( "<id>", id);
         lc.executeDML(stmt);
       } //if id is null

       HashMap<String, HashMap<String, String>> listQBE=frm.listQBE;
       // listQBE maps row number to column code to condition; row_number goes into an unquoted
       // numeric column, and empty conditions are skipped.
       for (String row_number:  listQBE.keySet())
       {
       HashMap<String, String> rowQBE=listQBE.get(row_number);
       for (String  column_code : rowQBE.keySet() ) {
               String condition = rowQBE.get(column_code);
               if (LuiString.is_not_null(condition)){
                   stmt= STMT4INSERTCOND.replace( "<row_number>", row_number);
                   stmt=stmt.replace("<column_code>",sqlQuote(column_code));
                   stmt=stmt.replace("<condition>",sqlQuote(condition));
                   stmt=stmt.replace("<id>",id);
                   lc.executeDML(stmt);
               } //if condition is not null
         }
       } //for (String  row_number : listQBE.keySet() )
       // old_id is the configuration loaded on the form, "0" when none; e.g. loaded 5 and saved as
       // new id 9 copies 5's preferences to 9, while saving over 5 copies nothing.
       String old_id=LuiString.NVL(frm.getVal("UserConfiguration"),"0");
       if (!old_id.equals(id)) {
         stmt= STMT4DELPREF1.replace( "<app_code>", parent_app);
         stmt=stmt.replace("<form_code>",parent_form);
         stmt=stmt.replace("<config_code>",parent_config);
         stmt=stmt.replace("<id>",id);
         stmt=stmt.replace("<user_name>",user_name);
         lc.executeDML(stmt);
         stmt= STMT4INSPREF1.replace( "<app_code>", parent_app);
         stmt=stmt.replace("<form_code>",parent_form);
         stmt=stmt.replace("<config_code>",parent_config);
         stmt=stmt.replace("<id>",id);
         stmt=stmt.replace("<user_name>",user_name);
         stmt=stmt.replace("<old_id>",sqlQuote(old_id));
         lc.executeDML(stmt);
       }
       // "Y" makes this configuration the user's default; any other value only drops the default
       // marker if it points here.
       if (is_default.equals("Y")){
         stmt= STMT4DELPREF2.replace( "<app_code>", parent_app);
         stmt=stmt.replace("<form_code>",parent_form);
         stmt=stmt.replace("<config_code>",parent_config);
         stmt=stmt.replace("<user_name>",user_name);
         lc.executeDML(stmt);
        stmt= STMT4INSPREF2.replace( "<app_code>", parent_app);
        stmt=stmt.replace("<form_code>",parent_form);
        stmt=stmt.replace("<config_code>",parent_config);
        stmt=stmt.replace("<user_name>",user_name);
        stmt=stmt.replace("<id>",id);
         lc.executeDML(stmt);
       } //if (is_default=="Y")
       if (!is_default.equals("Y")){
          stmt= STMT4DELPREF3.replace( "<app_code>", parent_app);
          stmt=stmt.replace("<form_code>",parent_form);
          stmt=stmt.replace("<config_code>",parent_config);
          stmt=stmt.replace("<user_name>",user_name);
          stmt=stmt.replace("<id>",id);
          lc.executeDML(stmt);
       } //if (is_default!="Y")
       // The QBE_NOT row is always deleted and inserted again only when the form property is "Y".
       stmt= STMT4DELPREF4.replace( "<app_code>", parent_app);
       stmt=stmt.replace("<form_code>",parent_form);
       stmt=stmt.replace("<config_code>",parent_config);
       stmt=stmt.replace("<user_name>",user_name);
       stmt=stmt.replace("<id>",id);
       stmt=stmt.replace("<prop_code>","QBE_NOT");
       lc.executeDML(stmt);
      if(frm.getProperty("QBE_NOT").equals("Y")){
          stmt= STMT4INSPREF4.replace( "<app_code>", parent_app);
          stmt=stmt.replace("<form_code>",parent_form);
          stmt=stmt.replace("<config_code>",parent_config);
          stmt=stmt.replace("<user_name>",user_name);
          stmt=stmt.replace("<id>",id);
          stmt=stmt.replace("<prop_code>","QBE_NOT");
          stmt=stmt.replace("<value>","Y");
          lc.executeDML(stmt);
      } //if(frm.getProperty("QBE_NOT"))
    }
    finally
    {
      app.metaConnPool.SetFree(lc);
      frm.setUsrConfigListProperty();
      // Loads the saved configuration only once an id has been found or generated.
      if (id!= null)  frm.loadUserConfig(id);
    }
  } //execute()


  /**
   * No dependencies are recorded for this plugin.
   */
  public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
  {
  }

}
