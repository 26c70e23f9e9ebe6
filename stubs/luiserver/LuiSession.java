// Stand-in for the host's user session: made the application's current session when created.
package luiserver;

import LuiCollection.LuiCollection_2;
import java.util.UUID;

public class LuiSession {
    public String id = UUID.randomUUID().toString();
    public LuiCollection_2 props;
    private final LuiApplication app;

    public LuiSession(LuiApplication app, String params) {
        this.app = app;
        props = new LuiCollection_2(params == null ? "" : params);
        app.luiSession = this;
    }

    public void setSessionProp(String pCode, String value) {
        props.Add_Element(pCode, value);
    }

    public void endSession(boolean close) {
        if (app.luiSession == this) app.luiSession = null;
    }
}
