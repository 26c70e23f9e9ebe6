// Stand-in for the host's client command writer: queues command groups and writes each command
// to the application's output as one line: group, command, then its parameters.
package luiserver;

import LuiExceptionMsg.LuiException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public class LuiClCommandWriter {
    public ArrayList<LuiClCommandGroup> groups = new ArrayList<>();
    private final PrintStream out;

    public LuiClCommandWriter(PrintStream out) {
        this.out = out;
    }

    public LuiClCommandGroup addGroup(String name) {
        LuiClCommandGroup g = new LuiClCommandGroup(name);
        groups.add(g);
        return g;
    }

    /** Drops the groups of that name that are not sent yet. */
    public void removeGroup(String name) {
        groups.removeIf(g -> g.name.equals(name));
    }

    /** Queues a Changes/Property command, with the value as computed now, for each flagged property and clears its flag. */
    void addChanges(LuiAppWFE owner, Map<String, LuiAppProp> props) throws LuiException, SQLException {
        for (LuiAppProp p : new ArrayList<>(props.values())) {
            if (!p.changed) continue;
            p.changed = false;
            LuiClCommand c = addGroup("Changes").addCommand("Property");
            c.addScaPar("FormID", owner.getForm().getFormID());
            if (owner instanceof LuiAppElement) c.addScaPar("Element", owner.code);
            c.addScaPar("Code", p.code);
            c.addScaPar("Value", p.getComputedProperty());
        }
    }

    public void flush() {
        for (LuiClCommandGroup g : groups) {
            for (LuiClCommand c : g.commands) out.println(g.name + " " + c);
        }
        groups.clear();
        out.flush();
    }
}
