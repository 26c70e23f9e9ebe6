// Stand-in for the host's activity log: the records of the running application.
package luiserver;

import java.util.ArrayList;

public class LuiLog {
    public ArrayList<String> records = new ArrayList<>();

    public void addRecord(String category, String text, String stmt, String formID) {
        records.add(category + " " + formID + ": " + text + " " + stmt);
    }
}
