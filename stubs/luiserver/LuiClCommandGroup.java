// Stand-in for the host's group of client commands.
package luiserver;

import java.util.ArrayList;

public class LuiClCommandGroup {
    public String name;
    public ArrayList<LuiClCommand> commands = new ArrayList<>();

    LuiClCommandGroup(String name) {
        this.name = name;
    }

    public LuiClCommand addCommand(String cName) {
        LuiClCommand c = new LuiClCommand(cName);
        commands.add(c);
        return c;
    }
}
