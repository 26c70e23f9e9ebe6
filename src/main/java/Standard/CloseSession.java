package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

/**
 * <pre>
 * this class is created to close session
 * The C_EndSession plugin terminates the sessiona after the ending of protocol processing.
 * Calling method:  C_EndSession();
 * It can be assigned at any element! Most cases the assigning An Endsession.Onhit WEB
apllication running coupling will be sufficient to close the session.
Parameters: without parameter
Dependency:—
 * </pre>
 */
public class CloseSession  implements LuiPlugin{

//<editor-fold defaultstate="collapsed" desc="variables">
    LuiApplication app;
//</editor-fold>
    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
      return null;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        if(app.luiSession!=null){
            app.luiSession.endSession(true);
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException,SQLException{
    }

}
