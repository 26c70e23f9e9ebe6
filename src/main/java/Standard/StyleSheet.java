/*
 * Switches the client skin and remembers the choice. execute sends an Init command with a Skin
 * parameter and stores the same name in STYLE_CURRENT, which compute returns.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiPlugin;

public class StyleSheet implements LuiPlugin
{
    LuiApplication app;

    public void setContext(LuiApplication pContext)
    {
        app = pContext;
    }

    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        return app.getProperty("STYLE_CURRENT");
    }

    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("Init");
        LuiClCommand XMLcmd = XMLcg.addCommand("Init");
        // An absent skin name becomes "default" in both the command and the stored property, so
        // the two stay equal.
        XMLcmd.addScaPar("Skin", LuiString.NVL(pString, "default"));
        app.setProperty("STYLE_CURRENT", LuiString.NVL(pString, "default"));
    }

    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
