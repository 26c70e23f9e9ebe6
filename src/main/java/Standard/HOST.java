/*
 * Plugin that passes a command and its parameters to the application's HOST call and returns the
 * result; execute runs the same path and discards the result.
 */
package Standard;

import LuiCollection.LuiCollection_2;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class HOST implements LuiPlugin {

    LuiApplication app;
    
    @Override
    public void setContext(LuiApplication pContext){
        app=pContext;
    }
    
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        // A trailing semicolon is added if missing, so the prefixed string parses as a collection.
        // Its HOST element is the command, and the remaining elements are passed on as parameters.
        if (pString.charAt(pString.length()-1)!=';') pString=pString+";";
        LuiCollection_2 c=new LuiCollection_2("HOST:"+pString);
        String cmd=c.Get_Element("HOST");
        c.Erase_Element("HOST");    
        return app.HOST(cmd, c.toString());
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        compute(pString, pProp);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
    }

    @Override
    public String quoteMask(String prefixString, String Value) {
        return Value.replace(";", "#$");
    }

}
