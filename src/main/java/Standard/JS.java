/*
 * Plugin that runs JavaScript on a Nashorn engine kept on the application and shared by all calls;
 * setContext must run first to create it. compute evaluates an expression and returns its result
 * as a string. execute exposes the form's elements as Elements, its properties as Form and the
 * application's properties as Application, then runs the script. Afterwards, execute copies what
 * the script set back into elements, form properties and application properties. quoteMask escapes
 * values placed inside JavaScript string literals.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.Objects;

import javax.script.ScriptContext;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

public class JS implements LuiPlugin {

    LuiApplication app;
    ScriptEngineManager factory;

    @Override
    public void setContext(LuiApplication pContext){
        app=pContext;
        factory = new ScriptEngineManager();
        app.JSengine = factory.getEngineByName("nashorn");
        app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).put("App", app);
        try {
            app.JSengine.eval("Application = {}");
        } catch (ScriptException ex) {
            // ошибка разбора скрипта
        }                                
        // Application holds the properties a script assigns for the application; execute copies
        // them to the application afterwards.
        app.JSContents=(ScriptObjectMirror) app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).get("Application");
    }
    
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException{
        LuiAppForm frm=pProp.ownerObj.getForm();
        if (frm==null){
            String curFrmID=app.getVal("FormID");
            if (app.forms.containsKey(curFrmID)) frm=app.forms.get(curFrmID);
        }
        // exit(); calls are removed and masked text is restored before evaluation, and the calling
        // property is bound as Prop for the script.
        pString=pString.replace("exit();","");
        pString=LuiParser.reMask(pString);
        app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).put("Prop", pProp);
        try {
            // выполнение кода
            Object result = app.JSengine.eval(pString);
            return String.valueOf(result);
        } catch (ScriptException se) {
            // ошибка выполнения скрипта
            if (frm!=null)
                try {
                // When the form property SuppressErrors is Y, a script error yields an empty
                // string. Otherwise the error is reported as LUI-00033 and its message is returned
                // as the value.
                if (frm.getProperty("SuppressErrors").equals("Y")) return "";
            } catch (SQLException e){};
            app.msgWriter.write("LUI-00033", 
                                new String[]{se.getMessage()+"("+pString+
                                              ") "+pProp.getGenesis4msg()});
            return se.getLocalizedMessage();
        }
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        pString=pString.replace("exit();","");
        pString=LuiParser.reMask(pString);
        app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).put("Prop", pProp);
        boolean fieldChanged=false;
        LuiAppForm frm=pProp.ownerObj.getForm();
        if (frm==null){
            String curFrmID=app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) return;
            frm=app.forms.get(curFrmID);
        }
        // Application is emptied so that only properties set by this script are copied back.
        app.JSContents.clear();//Чистим глобальный словарь
        // Элементы Формы (триада В Script JS) - Obj content Properties
        String separ="";
        // Builds a literal such as Elements = {'NAME':{},'CITY':{}};Form={}, so the script can set
        // properties like Elements.CITY.Visible.
        String JSelements="Elements = {";
        for (String elCode : frm.elements.keySet()) {
            JSelements=JSelements+separ+"'"+elCode+"':{}";
            separ=",";
        }
        JSelements=JSelements+"};Form={}";
        try {
            app.JSengine.eval(JSelements);
        } catch (ScriptException ex) {
            // ошибка разбора скрипта
            app.msgWriter.write("LUI-00033", 
                                new String[]{ex.getMessage()+"("+JSelements+
                                              ") "+pProp.getGenesis4msg()});
        }
        frm.JSElements=(ScriptObjectMirror) app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).get("Elements");
        frm.JSFormProps=(ScriptObjectMirror) app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).get("Form");
        // Globals named after an element that has a Value are removed, so only values assigned in
        // this run are treated as new element values below.
        for (String ec : frm.elements.keySet()) {
            LuiAppElement el=frm.elements.get(ec);
            if (el.properties.containsKey("Value")){
                if (app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).containsKey(ec))
                    app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).remove(ec);
            }
        }
        try {
            // выполнение кода
            app.JSengine.eval(pString);
            for (String ElementCode : frm.JSElements.keySet()) {
                LuiAppElement el=null;
                ScriptObjectMirror Properties=(ScriptObjectMirror) frm.JSElements.get(ElementCode);
                // An unknown element code creates a new element only when the script gave it an
                // EType; Parent and Name are optional.
                if (!frm.elements.containsKey(ElementCode)){
                    String EType=(String) Properties.get("EType");
                    if (!LuiString.is_not_null(EType)) continue;
                    String Parent=(String) Properties.get("Parent");
                    String Name=(String) Properties.get("Name");
                    el=frm.addElement(ElementCode, EType, null, LuiString.NVL(Name, ""), Parent);
                    fieldChanged=true;
                }else el=frm.elements.get(ElementCode);
                if (el!=null)
                    for (String pc : Properties.keySet()) {
                        // Each property set on the element object is stored as a string, with null
                        // becoming empty. The object is then cleared for the next run.
                        el.addProperty(pc, Objects.toString(Properties.get(pc), ""));
                        fieldChanged=true;
                    }
                Properties.clear();
            }
            for (String frmPropCode : frm.JSFormProps.keySet()) {
                frm.addProperty(frmPropCode, Objects.toString(frm.JSFormProps.get(frmPropCode), ""));
            }
            for (String appPropCode : app.JSContents.keySet()) {
                app.addProperty(appPropCode, Objects.toString(app.JSContents.get(appPropCode), ""));
            }
            fieldChanged=true;
            // A global named after an element with a Value becomes that element's new value; for
            // example, CITY = 'Paris' sets CITY to Paris. Each such change is preceded by a
            // NewValue SCN change.
            for (String ekey : app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).keySet()) {
                if (frm.elements.containsKey(ekey)){
                    LuiAppElement eel=frm.elements.get(ekey);
                    if (eel.properties.containsKey("Value")){
                        String v=Objects.toString(app.JSengine.getBindings(ScriptContext.ENGINE_SCOPE).get(ekey), "");
                        app.changeSCN("NewValue");
                        eel.newValue(v, null, null, "Y", false, false);
                    }
                }
            }
        } catch (ScriptException se) {
            // ошибка выполнения скрипта
            if (frm.getProperty("SuppressErrors").equals("Y")) return;
            app.msgWriter.write("LUI-00033", 
                                new String[]{se.getMessage()+"("+pString+
                                              ") "+pProp.getGenesis4msg()});
        }        
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }
    
    @Override
    public String quoteMask(String prefixString, String Value) {
        // An odd count of double quotes before the value means the value sits inside a
        // double-quoted literal. In that case, backslashes, quotes and newlines are escaped and
        // carriage returns become spaces; for example, a"b becomes a\"b. Single quotes are handled
        // the same way, and otherwise the default masking applies.
        if (LuiString.Filter(prefixString, "\"").length()%2==1){
            return Value
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", " ");
        }else if (LuiString.Filter(prefixString, "\'").length()%2==1){
            return Value
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", " ");
        }else return LuiPlugin.super.quoteMask(prefixString, Value);
    }
}
