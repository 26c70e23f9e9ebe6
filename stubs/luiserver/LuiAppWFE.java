// Stand-in for the host's luiserver.LuiAppWFE: the base of the application, its forms and their
// elements: properties by code, run-time values, and the owner one level up.
package luiserver;

import LuiExceptionMsg.LuiException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class LuiAppWFE {
    public Map<String, LuiAppProp> properties = new LinkedHashMap<>();
    public Map<String, String> vals = new LinkedHashMap<>();
    public LuiAppWFE ownerObj;
    public String code;

    public LuiApplication getApp() {
        LuiAppWFE o = this;
        while (o.ownerObj != null) o = o.ownerObj;
        return (LuiApplication) o;
    }

    public LuiAppForm getForm() {
        return ownerObj == null ? null : ownerObj.getForm();
    }

    public String getGenesis() {
        return code;
    }

    /** The computed value, null when the property is absent. */
    public String getProperty(String pCode) throws LuiException, SQLException {
        LuiAppProp p = properties.get(pCode);
        return p == null ? null : p.getComputedProperty();
    }

    /** Creates the property or overwrites its definition. */
    public LuiAppProp addProperty(String pCode, String value) {
        LuiAppProp p = properties.get(pCode);
        if (p != null) {
            p.setProperty(value);
        } else {
            p = new LuiAppProp(this, pCode, value);
            properties.put(pCode, p);
        }
        return p;
    }

    public void setProperty(String pCode, String value) {
        addProperty(pCode, value);
    }

    public String getVal(String vCode) {
        return vals.get(vCode);
    }

    public void setVal(String vCode, String value) {
        vals.put(vCode, value);
    }

    public Map<String, LuiAppProp> getSortedProps() {
        return new TreeMap<>(properties);
    }
}
