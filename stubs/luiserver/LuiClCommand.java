// Stand-in for the host's client command: a name and its parameters, written as
// Name Par:value;Par:value; (a ';' in a value as #$, a line break as \n).
package luiserver;

import java.util.LinkedHashMap;

public class LuiClCommand {
    public String name;
    public LinkedHashMap<String, String> params = new LinkedHashMap<>();

    LuiClCommand(String name) {
        this.name = name;
    }

    public void addScaPar(String pName, String value) {
        params.put(pName, value);
    }

    /** The parameter is left out when its value equals the default. */
    public void addScaParameter(String pName, String value, String dflt) {
        if (value != null && !value.equals(dflt)) params.put(pName, value);
    }

    /** A parameter whose value is JSON. */
    public void addJPar(String pName, String json) {
        params.put(pName, json);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name).append(' ');
        params.forEach((k, v) -> b.append(k).append(':')
                .append(v == null ? "" : v.replace(";", "#$").replace("\r", "").replace("\n", "\\n")).append(';'));
        return b.toString();
    }
}
