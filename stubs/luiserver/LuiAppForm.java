// Stand-in for the host's luiserver.LuiAppForm: a form read from a form file (see
// LuiApplication.executeForm), with its elements, list conditions and user configuration.
package luiserver;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class LuiAppForm extends LuiAppWFE {
    public Map<String, LuiAppElement> elements = new LinkedHashMap<>();
    /** The elements in display order (by Seq). */
    public ArrayList<LuiAppElement> elSortedList = new ArrayList<>();
    /** The elements that have a SORT, in sort order. */
    public ArrayList<LuiAppElement> el4order = new ArrayList<>();
    /** Query-by-example conditions: row number -> element code -> condition. */
    public HashMap<String, HashMap<String, String>> listQBE = new HashMap<>();
    /** The key values of the marked rows. */
    public HashMap<LuiCollection_2, String> checkRows = new HashMap<>();
    public ScriptObjectMirror JSElements, JSFormProps;
    String formID;

    public LuiAppForm(LuiApplication app, String code, String formID) {
        ownerObj = app;
        this.code = code;
        this.formID = formID;
    }

    @Override
    public LuiAppForm getForm() {
        return this;
    }

    @Override
    public String getGenesis() {
        return "Form " + code + "(" + formID + ")";
    }

    /** The computed value, "" when the property is absent. */
    @Override
    public String getProperty(String pCode) throws LuiException, SQLException {
        String v = super.getProperty(pCode);
        return v == null ? "" : v;
    }

    /** A run-time value, "" when absent; MainQuery is the list's whole query. */
    @Override
    public String getVal(String vCode) {
        if (vCode.equals("MainQuery")) {
            try {
                return "select * from (" + makeMainQuery() + ")q$main" + addWhere(null) + orderBy();
            } catch (LuiException | SQLException ex) {
                return "";
            }
        }
        return LuiString.NVL(vals.get(vCode), "");
    }

    public String getFormID() {
        return formID;
    }

    public String getCode() {
        return code;
    }

    public String getType() throws LuiException, SQLException {
        return LuiString.NVL(getProperty("TYPE"), "BLANK");
    }

    public String getName4Report() throws LuiException, SQLException {
        return LuiString.NVL(getApp().NLS.NLS(getProperty("HEADER")), code);
    }

    public String getConfigCode() throws LuiException, SQLException {
        return getProperty("ConfigCode");
    }

    /** The codes of the forms from the first caller down to this one. */
    public String getFullPath() {
        LuiAppForm caller = getApp().forms.get(getVal("CallerFormID"));
        return caller == null ? code : caller.getFullPath() + "/" + code;
    }

    /** Opens this form once more, with the same parameters, caller and values. */
    public void duplicate() throws LuiException, SQLException {
        LuiAppForm copy = getApp().executeForm(code, getVal("TransitParam"), getVal("CallerFormID"), "");
        if (copy == null) return;
        for (LuiAppElement el : elements.values()) {
            LuiAppElement cel = copy.elements.get(el.code);
            if (cel != null && el.properties.containsKey("Value")) cel.newValue(el.getProperty("Value"), null, null, "Y", false, false);
        }
    }

    public LuiAppElement elSort(int i) {
        return elSortedList.get(i);
    }

    private static int seq(LuiAppElement el) {
        LuiAppProp p = el.properties.get("Seq");
        return LuiString.String2Integer(p == null ? null : p.startedValue, 0);
    }

    public int getNewSeq(String eType) {
        int max = 0;
        for (LuiAppElement el : elements.values()) max = Math.max(max, seq(el));
        return max + 1;
    }

    public LuiAppElement addElement(String eCode, String eType, Integer seq, String name, String parent) {
        LuiAppElement el = new LuiAppElement(this, eCode);
        el.addProperty("EType", eType);
        el.addProperty("Seq", String.valueOf(seq == null ? getNewSeq(eType) : seq));
        el.addProperty("Name", LuiString.NVL(name, ""));
        el.addProperty("Parent", LuiString.NVL(parent, "Form"));
        elements.put(eCode, el);
        elSortedList.add(el);
        elSortedList.sort(Comparator.comparingInt(LuiAppForm::seq));
        return el;
    }

    /** Rebuilds el4order from the SORT properties: by the number, whatever its sign and zero. */
    public void makeEl4order() throws LuiException, SQLException {
        el4order.clear();
        for (LuiAppElement el : elements.values()) {
            if (LuiString.is_not_null(el.getProperty("SORT").trim())) el4order.add(el);
        }
        el4order.sort(Comparator.comparingInt(el -> Math.abs(LuiString.String2Integer(sortOf(el), 0))));
    }

    private static String sortOf(LuiAppElement el) {
        try {
            return el.getProperty("SORT").trim();
        } catch (LuiException | SQLException ex) {
            return "";
        }
    }

    private String orderBy() throws LuiException, SQLException {
        makeEl4order();
        String ob = "";
        for (LuiAppElement el : el4order) {
            String s = sortOf(el);
            boolean desc = s.startsWith("-"), zero = s.replace("-", "").startsWith("0");
            ob += (ob.isEmpty() ? " order by " : ",") + "\"" + el.code + "\"" + (desc ? " desc" : "")
                    + (desc == zero ? " nulls last" : " nulls first");
        }
        return ob;
    }

    /** The list's own query, without the conditions. */
    public String makeMainQuery() throws LuiException, SQLException {
        return getProperty("SQL");
    }

    /** The where clause of the query-by-example conditions: the rows or-ed, the cells of a row and-ed. */
    public String addWhere(LuiDbConn conn) throws LuiException, SQLException {
        String w = "";
        for (HashMap<String, String> row : listQBE.values()) {
            String r = "";
            for (Map.Entry<String, String> c : row.entrySet()) {
                if (LuiString.is_null(c.getValue())) continue;
                r += (r.isEmpty() ? "" : " and ") + "cast(\"" + c.getKey().replace("\"", "") + "\" as text) like '"
                        + c.getValue().replace("'", "''") + "'";
            }
            if (!r.isEmpty()) w += (w.isEmpty() ? "" : " or ") + "(" + r + ")";
        }
        if (getProperty("QBE_NOT").equals("Y") && !w.isEmpty()) w = "not (" + w + ")";
        return w.isEmpty() ? "" : " where " + w;
    }

    /** Sends the changed properties of this form and its elements to the client. */
    public void changes() throws LuiException, SQLException {
        getApp().commandWriter.addChanges(this, properties);
        for (LuiAppElement el : elements.values()) getApp().commandWriter.addChanges(el, el.properties);
    }

    /** Gives the form the application's connection, as it is at each read, when it has none of its own. */
    public void setConnectionProperty(String conn) throws LuiException, SQLException {
        if (LuiString.is_null(getProperty("Connection")))
            addProperty("Connection", LuiString.NVL(conn, "{ApplicationProperty:Connection}"));
    }

    /** The user's saved value of a visual preference, or dflt. */
    public String getVisualPref(String elementCode, String prefCode, String dflt) throws LuiException, SQLException {
        String v = metaSelect("select value from lui_t_user_pref where user_name=? and form_code=? and config_code=?"
                + " and app_code=? and element_code=? and property_code=? and coalesce(usrcfg_id,0)=cast(? as numeric)",
                getApp().getAppUser(), code, getConfigCode(), getApp().code, elementCode, prefCode,
                LuiString.NVL(getVal("UserConfiguration"), "0"));
        return v == null ? dflt : v;
    }

    /** Lists the user's saved configurations of this form as the property UserConfigList (id:name;). */
    public void setUsrConfigListProperty() throws LuiException, SQLException {
        LuiCollection_2 list = new LuiCollection_2("");
        LuiDbConn lc = getApp().metaConnPool.GetFree(null, null, null, null, null);
        try (PreparedStatement ps = lc.getConnection().prepareStatement("select id, name from lui_t_user_config"
                + " where parent_app=? and parent_form=? and parent_config=? and user_name=? order by id")) {
            bind(ps, getApp().code, getProperty("FEATURE"), getConfigCode(), getApp().getAppUser());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.Add_Element(rs.getString(1), rs.getString(2));
        } finally {
            getApp().metaConnPool.SetFree(lc);
        }
        addProperty("UserConfigList", list.toString());
    }

    /** Makes the saved configuration id the current one: its name and its sort order. */
    public void loadUserConfig(String id) throws LuiException, SQLException {
        setVal("UserConfiguration", id);
        setVal("UserConfigurationName", LuiString.NVL(metaSelect("select name from lui_t_user_config where id=cast(? as numeric)", id), ""));
        LuiCollection_2 order = new LuiCollection_2(LuiString.NVL(metaSelect("select order_by from lui_t_user_config where id=cast(? as numeric)", id), ""));
        for (LuiAppElement el : elements.values()) {
            if (el.properties.containsKey("SORT") || order.containsKey(el.code)) el.addProperty("SORT", order.Get_Element(el.code));
        }
        makeEl4order();
    }

    private String metaSelect(String sql, String... params) throws LuiException, SQLException {
        LuiDbConn lc = getApp().metaConnPool.GetFree(null, null, null, null, null);
        try (PreparedStatement ps = lc.getConnection().prepareStatement(sql)) {
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            getApp().metaConnPool.SetFree(lc);
        }
    }

    private static void bind(PreparedStatement ps, String... params) throws SQLException {
        for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
    }
}
