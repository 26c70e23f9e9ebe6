// Stand-in for the host library class LuiDbInterface.ColInfo: the description of one select-list
// column of a cursor, filled by LuiDbConn from the result set's metadata. Written from the callers
// in src/main/java/Standard, which also change these fields.
package LuiDbInterface;

public class ColInfo {
    public String alias = "";
    public String name = "";
    public String columnTypeName = "";
    public int columnType;
    public String columnClassName = "";
    public String schemaName = "";
    public String tableName = "";
    public String tableAlias = "";
    /** CHAR, NUMBER, DATE or DATETIME. */
    public String LuiDATATYPE = "CHAR";
    public String LuiFORMAT = "";
}
