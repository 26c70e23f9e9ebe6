// Stand-in for the host's Lui data type (CHAR, NUMBER, DATE, DATETIME): its display name and how
// an empty string or null is shown.
package luiserver;

public class LuiDataType {
    public String name, emptyStringFromLuiMode = "", nullSpecialSymbol = "", emptyStringSpecialSymbol = "";

    LuiDataType(String name) {
        this.name = name;
    }
}
