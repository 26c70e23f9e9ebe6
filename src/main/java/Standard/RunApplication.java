/*
 * Asks the client to open another application. execute parses "RunApplication:"+pString and queues
 * an "Event" command with EventCode "Open". Its Params hold the target code (RunApplication
 * element), the LANG element, and this application's ClientHostName and ApplicationURL properties.
 * compute ignores its argument and returns the current application's name.
 */
package Standard;

import LuiCollection.LuiCollection_2;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiPlugin;

public class RunApplication implements LuiPlugin {
    LuiApplication app;

    @Override
    public void setContext( LuiApplication pContext ) {
        app = pContext;
     }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return app.name;
     }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        LuiCollection_2 c = new LuiCollection_2("RunApplication:"+pString);
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("RunApplication");
        LuiClCommand XMLcmd = XMLcg.addCommand("Event");
        XMLcmd.addScaPar("EventCode", "Open");
        // Built from an empty collection so that only these four elements are serialized into the
        // single Params string.
        LuiCollection_2 params = new LuiCollection_2("");
        params.Add_Element("AppCode", c.Get_Element("RunApplication"));
        params.Add_Element("Lang", c.Get_Element("LANG"));
        params.Add_Element("HostName", app.getProperty("ClientHostName"));
        params.Add_Element("URL", app.getProperty("ApplicationURL"));
        XMLcmd.addScaPar("Params", params.toString());
        // MS is always sent as "1".
        XMLcmd.addScaPar("MS", "1");

    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }
}
