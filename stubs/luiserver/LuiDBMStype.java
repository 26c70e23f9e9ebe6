// Stand-in for the host's description of a database vendor: its column types and a query that
// selects one expression.
package luiserver;

import java.util.HashMap;
import java.util.Map;

public class LuiDBMStype {
    public Map<String, LuiDBMSdatatype> dataTypes = new HashMap<>();
    public String dummyQuery = "select ?";
}
