/*
 * Runs the plugin argument as a PL/pgSQL anonymous block on the user database connection that the
 * application resolves for it. compute returns the block's result from the session setting
 * LUI.RETVAL. execute reads back changed elements, form properties and application properties
 * through lui_f_api_* functions and applies them to the current form and the application. Both
 * share exe. In session mode 'C', exe borrows a pooled connection and returns it in finally. The
 * lc and stmt fields are overwritten on every call, so after a failure stmt holds the last
 * statement sent.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;

import luiserver.LuiAppConn;
import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

//---------------------------------------------------------------------------------------------------------------------------------------
public class PLPGSQL implements LuiPlugin{

    LuiApplication app;
    /**
     * Chosen in exe and also used by removePKG, so removePKG is only meaningful after exe has
     * picked a connection.
     */
    LuiDbConn lc=null;
    String stmt="";
    static final boolean VANIL=true;

//---------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void setContext(LuiApplication pContext){
        app = pContext;
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public String compute(String pString, LuiAppProp pProp ) throws LuiException, SQLException{
        return exe('C',pString,pProp);
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void execute(String pString, LuiAppProp pProp)throws LuiException, SQLException{
        exe('E',pString,pProp);
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    private String exe(char executeOrCompute, String pString, LuiAppProp pProp) throws LuiException, SQLException {
      LuiAppConn ac=null;
      boolean fieldChanged   = false;
      String dbType="";
      LuiAppForm frm = pProp.ownerObj.getForm();
      if(frm==null){
        String curFrmID = app.getVal("FormID");
        if(app.forms.containsKey(curFrmID)){
            frm = app.forms.get(curFrmID);
        }
      }
      
      // From how it is used, element 0 names the connection to take from userDbConnections and
      // element 1 holds the statement text.
      ArrayList<String> acs = app.getAppConnAndStmt(pString,"",frm==null?"":frm.getFormID());
      ac = app.userDbConnections.get(acs.get(0));
      if(ac.getSessionMode()=='C'){
          // In session mode 'C' a connection is borrowed with the current language, application
          // code, session and user, and handed back in the finally block; other modes use the
          // connection's current one and never release it.
          lc = ac.connPool.GetFree( app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser() );
      }else{
        lc=ac.currentConnection;
      }
      if (lc == null)app.msgWriter.write("LUI-00020", new String[] {". Lui:Null pointer detected!"});
      dbType=lc.getDBvendor();
      try{
          if(executeOrCompute=='C'){
            // Clearing LUI.RETVAL first means a block that never sets it returns "" rather than a
            // value an earlier call left in the session.
            if(dbType.equals("PG"))removePKG("LUI.RETVAL");
            String res="";
            stmt=LuiParser.reMask(acs.get(1));
            // Dollar quoting with the tag $lui2$ lets the block body contain single quotes and
            // plain $$ without escaping.
            stmt="do $lui2$ "+stmt+"$lui2$;";
            lc.executeDML(stmt);
            if(dbType.equals("PG")){
                // With missing_ok true, an unset setting yields null instead of an error; NVL then
                // turns it into "", and non-PG vendors always get "".
                stmt="select /*readig returned conf_variable*/ current_setting('LUI.RETVAL',true)";
                res=lc.getSelectResult(stmt);
            }
            return LuiString.NVL(res, "");
          }else{
            if(dbType.equals("PG")){
                removePKG("LUI.ELEMENTS");
                removePKG("LUI.APP_PROPERTIES");
                removePKG("LUI.FORM_PROPERTIES");
            }
            stmt=LuiParser.reMask(acs.get(1));
            stmt="do $lui2$ "+stmt+"$lui2$;";
            lc.executeDML(stmt);
            if(dbType.equals("PG")){
              LuiCollection_2 props=null;
              ArrayList<ArrayList<String>> elems=new ArrayList<>();
/*перечитываем элементы и заносим в форму*/
              stmt="SELECT /*reading changed form elements*/ lui_f_api_get_elements() \"code\"";
              // The first column of each row is taken as an element code.
              elems=lc.getSelectAllRowsValList(stmt);
              if(elems!=null)for(int i=0;i<elems.size();i++){
                  LuiAppElement el=null;
                  String ec=elems.get(i).get(0);
                  props=null;
                  // Quotes are doubled to embed the code in a SQL literal, e.g. O'K becomes
                  // 'O''K'.
                  stmt="select /* reading changed element properties*/ CODE,VALUE from lui_f_api_get_element_properties('"+(ec==null?null:ec.replace("'","''"))+"')";
                  props=lc.getSelectAllRowsTwoColsValMap(stmt);
                  if(props==null)continue; // no properties: nothing to create or copy
/*проверяем, что пришел новый контрол*/
                  if(!frm.elements.containsKey(ec)){
                    String EType=props.get("EType");
                    if(!LuiString.is_not_null(EType))continue;
                    
                    String Parent=props.get("Parent");
                    String Name=props.get("Name");
                    String SeqStr=props.get("Seq");
                    Integer Seq=LuiString.String2Integer(SeqStr,null);
                    // Seq rule: a missing or non-numeric Seq takes frm.getNewSeq(EType), and "+n"
                    // is an offset from it. If getNewSeq returns 10, "+3" gives 12 and "+1" gives
                    // 10, while a plain "5" is used as is.
                    if(Seq==null){
                        Seq=frm.getNewSeq(EType);
                    }
                    else if(LuiString.LTrim(SeqStr).charAt(0)=='+'){
                         Seq=frm.getNewSeq(EType)-1+Seq;
                    }
                    el=frm.addElement(ec,EType,Seq,LuiString.NVL(Name,""),LuiString.NVL(Parent,""));
                    fieldChanged=true;
                  }else{
                    el=frm.elements.get(ec);
                  }
                  if(el!=null){
                    for(String pc : props.keySet()){
                      // Seq and EType are only used at creation, so they are never copied as
                      // properties of an existing element; Value is stored masked under
                      // DEFINITION.
                      if(!pc.equals("Seq")&&!pc.equals("EType")){
                          if(pc.equals("Value"))el.addProperty("DEFINITION",LuiParser.mask(props.get(pc)));
                          else el.addProperty(pc,props.get(pc));
                        fieldChanged = true;
                      }
                    }
                  }
                }
                elems=null;props=null;
/*читаем и заносим свойства форму*/
                stmt="select /*reading changed form properties*/ code,value from lui_f_api_get_form_properties()";
                props=lc.getSelectAllRowsTwoColsValMap(stmt);
                // Each returned form property is written onto the form through addProperty.
                if(props!=null)for(String pc : props.keySet()){
                  frm.addProperty(pc,props.Get_Element(pc));
                }
/*читаем и заносим свойства приложения*/
                stmt="select /*reading changed application properties*/ code,value from lui_f_api_get_app_properties()";
                props=null;
                props=lc.getSelectAllRowsTwoColsValMap(stmt);
                if(props!=null)for(String pc : props.keySet()){
                  app.addProperty(pc,props.Get_Element(pc));
                }
            }
          }
          return "";
       }catch (SQLException ex){
         // SQL errors are reported unless the form sets SuppressErrors to Y, and either way the
         // call returns "".
         if(frm==null||!frm.getProperty("SuppressErrors").equals("Y")){
            app.msgWriter.sqlError(lc, ex, pProp, LuiString.NVL(stmt,pString));
          }
         return "";
       }
       finally{
          // Only pooled connections are released, mirroring how lc was obtained above.
          if(ac.getSessionMode()=='C'){
            ac.connPool.SetFree(lc);
          }
       }
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
    }
//---------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public String quoteMask(String prefixString, String Value){
    // An odd count of single quotes in the prefix means the value sits inside an open SQL string
    // literal, so its quotes are doubled: after the prefix "x := 'a", "it's" becomes "it''s".
    if(LuiString.Filter(prefixString,"'").length()%2==1){
      return Value.replace("'","''");
    }else return LuiPlugin.super.quoteMask(prefixString,Value);
  }
//---------------------------------------------------------------------------------------------------------------------------------------
  public void removePKG(String pPKG) throws SQLException{
      // set_config with is_local false resets the setting for the whole session rather than only
      // the current transaction.
      stmt="select set_config('"+pPKG+"',null,false)";
      lc.getSelectResult(stmt);
  }
}
