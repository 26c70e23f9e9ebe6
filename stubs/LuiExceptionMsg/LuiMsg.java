// Stand-in for the host's LuiExceptionMsg.LuiMsg: one message written by the message writer.
package LuiExceptionMsg;

public class LuiMsg {
    public String code;
    public String[] params;

    public LuiMsg(String code, String[] params) {
        this.code = code;
        this.params = params == null ? new String[0] : params;
    }

    @Override
    public String toString() {
        return code + ": " + String.join("; ", params);
    }
}
