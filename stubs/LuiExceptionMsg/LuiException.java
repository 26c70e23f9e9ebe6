// Stand-in for the host's LuiExceptionMsg.LuiException: the checked exception of the plug-ins.
// The message "break" means: abort the current action quietly.
package LuiExceptionMsg;

import luiserver.LuiApplication;

public class LuiException extends Exception {
    public LuiException(String msg, String code, String p1, String p2, Object cause, String p3, LuiApplication app) {
        super(msg, cause instanceof Throwable ? (Throwable) cause : null);
    }
}
