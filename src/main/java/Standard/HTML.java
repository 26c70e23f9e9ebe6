/*
 * Plugin that sends HTML content to the client as an Info command in the HTML group; compute
 * returns its input unchanged. execute reads an optional (Title,Target) header and maps the target
 * letter to a window kind. If the body looks like a plugin call, execute evaluates it through the
 * application parser before sending it.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiPlugin;

public class HTML implements LuiPlugin {

    LuiApplication app;
    
    @Override
    public void setContext(LuiApplication pContext){
        app=pContext;
    }
    
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException{

        return pString;
    }

    /***
     * Пример реализации плагина HTML
     * {HTML:(Title,Target)<html></html>}
     * Title -  информация для заголовка в информационном окне
     * Target - Целевое окно для отображения. Варианты:
                "W" - Текущее окно (вариант по умолчанию)
                "T" - Отдельная вкладка на форме
                "M" - Модальное окно
                "F" - Всплывающее окно
     */
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        String title="";
        String target="";
        String html=pString;
        // The header is parsed only when a closing parenthesis follows the opening one. Otherwise
        // the whole string, parentheses included, is the HTML body.
        if (pString.startsWith("(")){
            int cb=pString.indexOf(")");
            if (cb>0){
                String cols=pString.substring(1, cb);
                LuiCollection_2 col = new LuiCollection_2(cols);
                title=col.Get_Element("Title");
                target=col.Get_Element("Target");
                html=LuiString.NVL(pString.substring(cb+1), "");
            }
        }
        title=LuiString.NVL(title, "");
        target=LuiString.NVL(target, "W");
        // Single letters are mapped to full names, and a full name passes through unchanged. Any
        // other value, for example X, falls back to Window below.
        switch(target){
            case "W": target="Window"; break;
            case "T": target="Tab"; break;
            case "F": target="Float"; break;
            case "M": target="Modal"; break;
        }
        if (!((target.equals("Modal"))||(target.equals("Float"))||(target.equals("Tab"))||(target.equals("Window")))) target="Window";
        
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("HTML");
        LuiClCommand XMLcmd = XMLcg.addCommand("Info");
        XMLcmd.addScaPar("Code", "Info");
        XMLcmd.addScaPar("Title", title);
        XMLcmd.addScaPar("Target", target);                
        String cont=html;
        // A body such as SQL:select... is wrapped in braces and computed when the text before its
        // first colon is a registered plugin name. A body that starts with a brace, or that names
        // no plugin, is sent as it is.
        if (LuiString.is_not_null(html))
            if (html.charAt(0)!='{'){
                int dvoetochie=html.indexOf(":");
                if (dvoetochie>0){
                    String plg=html.substring(0, dvoetochie);
                    if (app.parser.plugins.containsKey(plg)){
                        cont=app.parser.compute("{"+html+"}", pProp);
                }
            }
        }
        XMLcmd.addScaPar("Content", cont);
        
    }
    
    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
    }

}
