// Stand-in for the host's luiserver.LuiAppProp: a property of an application, form or element.
// Its definition is a text that may hold formulas; the computed value is kept until something it
// depends on changes.
package luiserver;

import LuiExceptionMsg.LuiException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LuiAppProp {
    public LuiAppWFE ownerObj;
    public String code;
    /** The definition as given. */
    public String startedValue;
    public String currentValue = "";
    /** true: computed again at the next read; false: currentValue is kept. */
    public Boolean recalculate = true;
    public boolean changed;
    public Integer statGet = 0, statComp = 0, statTime = 0;
    /** The properties that depend on this one, and those this one depends on. */
    public Map<LuiAppProp, String> depends = new LinkedHashMap<>(), dependsFrom = new LinkedHashMap<>();

    public LuiAppProp(LuiAppWFE owner, String code, String definition) {
        ownerObj = owner;
        this.code = code;
        startedValue = definition;
        // a definition that holds no formula is its value from the start
        if (definition != null && definition.indexOf('{') < 0) currentValue = definition;
    }

    public String getComputedProperty() throws LuiException, SQLException {
        statGet++;
        if (!recalculate) return currentValue;
        long t = System.currentTimeMillis();
        recalculate = false;
        currentValue = ownerObj.getApp().parser.compute(startedValue, this);
        statComp++;
        statTime += (int) (System.currentTimeMillis() - t);
        return currentValue;
    }

    public String getNonCompValue() {
        return startedValue;
    }

    /** Overwrites the definition; the property and all that depend on it are computed again. */
    public void setProperty(String value) {
        startedValue = value;
        recalculate = true;
        setChangeFlag();
        for (LuiAppProp p : depends.keySet()) p.invalidate();
    }

    private void invalidate() {
        if (recalculate) return;
        recalculate = true;
        setChangeFlag();
        for (LuiAppProp p : depends.keySet()) p.invalidate();
    }

    /** The given property is computed again when this one changes. */
    public void setDepend(LuiAppProp dependent) {
        if (dependent == null || dependent == this) return;
        depends.put(dependent, "");
        dependent.dependsFrom.put(this, "");
    }

    public void setChangeFlag() {
        changed = true;
    }

    public String getGenesis() {
        return ownerObj.getGenesis() + "." + code;
    }

    public String getGenesis4dmp() {
        return getGenesis();
    }

    public String getGenesis4msg() {
        return getGenesis();
    }
}
