// Stand-in for the host's column type of a database vendor: the Lui data type it maps to.
package luiserver;

public class LuiDBMSdatatype {
    public String LuiDataType;

    LuiDBMSdatatype(String luiDataType) {
        LuiDataType = luiDataType;
    }
}
