// Stand-in for the host's luiserver.LuiPlugin: the interface every plug-in of package Standard implements.
package luiserver;

import LuiExceptionMsg.LuiException;
import java.sql.SQLException;

public interface LuiPlugin {
    void setContext(LuiApplication pContext);

    String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException;

    void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException;

    void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException;

    /** Masks a value substituted into this plug-in's arguments so that it is never parsed again. */
    default String quoteMask(String prefixString, String Value) {
        return LuiParser.mask(Value);
    }
}
