// Stand-in for the host's data converter: the vendors' column types read from lui_t_data_convert,
// the Lui data types, and the SQL that turns values from one format into the other.
package luiserver;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class LuiDataConverter {
    public Map<String, LuiDBMStype> dbmsTypes = new HashMap<>();
    public Map<String, LuiDataType> LuiDataTypes = new HashMap<>();

    /** The names of the Lui data types are in the language nls has at the start. */
    LuiDataConverter(LuiDbConn lc, String appCode, LuiNLS nls) throws SQLException {
        LuiDataTypes.put("CHAR", new LuiDataType(nls.NLS("RUS:Строка#;ENG:String#;")));
        LuiDataTypes.put("NUMBER", new LuiDataType(nls.NLS("RUS:Число;ENG:Number;")));
        LuiDataTypes.put("DATE", new LuiDataType(nls.NLS("RUS:Дата;ENG:Date;")));
        LuiDataTypes.put("DATETIME", new LuiDataType(nls.NLS("RUS:Дата и время;ENG:Date and time;")));
        // the application's own rows come after the common ones and win
        try (PreparedStatement ps = lc.getConnection().prepareStatement("select dbms_type, dbms_datatype, lui_datatype"
                + " from lui_t_data_convert where app_code in ('LUI', ?) and is_default4dbms2lui='Y'"
                + " order by case when app_code='LUI' then 0 else 1 end")) {
            ps.setString(1, appCode);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                dbmsTypes.computeIfAbsent(rs.getString(1), v -> new LuiDBMStype()).dataTypes
                        .put(rs.getString(2), new LuiDBMSdatatype(rs.getString(3)));
            }
        }
    }

    private static String quote(String v) {
        return "'" + v.replace("'", "''") + "'";
    }

    /** The value of the element, in its Lui format, as an SQL expression of its DATA_TYPE. */
    public String getFromLuiConversion(String value, LuiAppElement el, LuiDbConn lc) throws LuiException, SQLException {
        if (value == null || value.isEmpty()) return "null";
        String f = el.getProperty("FORMAT");
        switch (el.getProperty("DATA_TYPE")) {
            case "NUMBER": return "cast(" + quote(value) + " as numeric)";
            case "DATE": return f.isEmpty() ? "cast(" + quote(value) + " as date)" : "to_date(" + quote(value) + "," + quote(f) + ")";
            case "DATETIME": return f.isEmpty() ? "cast(" + quote(value) + " as timestamp)" : "to_timestamp(" + quote(value) + "," + quote(f) + ")";
            default: return quote(value);
        }
    }

    /**
     * The template that turns a value in the database's format (element property v) into the Lui
     * format (element property f); "" where the value is taken as it is.
     */
    public String getConvString(ColInfo ci, LuiDbConn lc, boolean toLui) {
        switch (ci.LuiDATATYPE) {
            case "DATE": return "to_char(cast('{Property:v}' as date),{Property:f})";
            case "DATETIME": return "to_char(cast('{Property:v}' as timestamp),{Property:f})";
            default: return "";
        }
    }
}
