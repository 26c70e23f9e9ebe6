// Stand-in for the host's client seance: tidies the queued commands before the client is asked.
package luiserver;

public class LuiSeance {
    private final LuiApplication app;

    LuiSeance(LuiApplication app) {
        this.app = app;
    }

    /** Drops the queued groups that hold no command. */
    public void remZeroCmd() {
        app.commandWriter.groups.removeIf(g -> g.commands.isEmpty());
    }

    /** The host drops its queued window commands here; this client has none. */
    public void remFrmWinApp() {
    }
}
