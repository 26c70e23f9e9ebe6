// Stand-in for the host's luiserver.LuiAppElement: an element (field, item, action, group...) of a form.
package luiserver;

import LuiDbInterface.ColInfo;
import LuiExceptionMsg.LuiException;
import java.sql.SQLException;

public class LuiAppElement extends LuiAppWFE {
    /** The column of the form's query that fills this element, if any. */
    public ColInfo colinfo;

    public LuiAppElement(LuiAppForm form, String code) {
        ownerObj = form;
        this.code = code;
    }

    @Override
    public String getGenesis() {
        return ownerObj.getGenesis() + "." + code;
    }

    /** The computed value, "" when the property is absent. */
    @Override
    public String getProperty(String pCode) throws LuiException, SQLException {
        String v = super.getProperty(pCode);
        return v == null ? "" : v;
    }

    public String getCode() {
        return code;
    }

    public String getType() throws LuiException, SQLException {
        return getProperty("EType");
    }

    public String getParent() throws LuiException, SQLException {
        String p = getProperty("Parent");
        return p.isEmpty() ? "Form" : p;
    }

    public String getName4show() throws LuiException, SQLException {
        String n = getProperty("Name");
        return n.isEmpty() ? code : getApp().NLS.NLS(n);
    }

    public boolean isVisible() throws LuiException, SQLException {
        return !getProperty("VISIBLE").equals("N");
    }

    public boolean isActionActive() throws LuiException, SQLException {
        return !getProperty("ACTIVE").equals("N");
    }

    /** Sets the value as if the user had typed it: kept as it is, never parsed as a formula. */
    public void newValue(String value, Object p1, Object p2, String flag, boolean b1, boolean b2) {
        LuiAppProp p = addProperty("Value", value);
        p.recalculate = false;
        p.currentValue = value;
    }
}
