// Stand-in for the host's client event: a name and its parameters.
package luiserver;

import LuiCollection.LuiCollection_2;

public class LuiClEvent {
    public String name;
    public LuiCollection_2 params;

    /** Parses one line: EventName Param:value;Param:value; */
    LuiClEvent(String line) {
        String[] p = line.trim().split("\\s+", 2);
        name = p[0];
        params = new LuiCollection_2(p.length > 1 ? p[1] : "");
    }

    public String getParValue(String pName) {
        return params.get(pName);
    }

    /** The value of key inside a collection-valued parameter. */
    public String getParKeyValue(String pName, String key) {
        return new LuiCollection_2(params.Get_Element(pName)).get(key);
    }
}
