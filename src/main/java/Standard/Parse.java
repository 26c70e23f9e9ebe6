/*
 * Exposes the application's parser as a plugin. compute unmasks its argument with LuiParser.reMask
 * and evaluates it through app.parser.compute, findDependency passes the raw argument to
 * app.parser.comp with the flag true, and execute does nothing.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

//---------------------------------------------------------------------------------------------------------------------------------------


public class Parse implements LuiPlugin{

    /**
     * Set by setContext, which must run before compute or findDependency use app.parser.
     */
    LuiApplication app;

//---------------------------------------------------------------------------------------------------------------------------------------
    public void setContext(LuiApplication pContext){
        app = pContext;
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    public String compute(String pString, LuiAppProp pProp)throws LuiException, SQLException{
        return app.parser.compute(LuiParser.reMask(pString),pProp);
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    public void execute(String pString, LuiAppProp pProp)throws LuiException, SQLException{
    }
//---------------------------------------------------------------------------------------------------------------------------------------
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        // Unlike compute, the argument is passed without reMask.
        app.parser.comp(pString,pProp,true);
    }
//---------------------------------------------------------------------------------------------------------------------------------------
}
