/*
 * Answers an access-right query. compute splits its argument on semicolons into object type,
 * object code and right code, and returns whatever the application reports as the effective right.
 * execute runs the same lookup and discards the result, and findDependency registers nothing.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

/**
 * implements C_Access([[Object Type]];[[Object Code]];[[Right Code]])
 */
public class Access implements LuiPlugin {


    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        String objType = LuiString.Extract_Word(pString, 1, ";");
        String objCode = LuiString.Extract_Word(pString, 2, ";");
        String action = LuiString.Extract_Word(pString, 3, ";");
        return app.getEffectiveRight(objType, objCode, action);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        compute(pString, pProp);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }

}
