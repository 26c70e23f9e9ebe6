/*
 * Implements a plugin whose execute replaces the application's current session by ending any
 * existing one and then constructing a new LuiSession from the application and the given text;
 * compute returns null.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;
import luiserver.LuiSession;

public class OpenSession implements LuiPlugin {
    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return null;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    
        // The null check covers the case where no session has been opened yet.
        if (app.luiSession != null) {
            app.luiSession.endSession(false);
        }
        new LuiSession(app, pString);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    
    }
}
