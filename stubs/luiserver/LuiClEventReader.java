// Stand-in for the host's client event reader: each read takes the next line of the
// application's input as one event (blank lines and # comments are skipped).
package luiserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LuiClEventReader {
    public LuiApplication app;
    /** Events put back for later; never handed out again by getEvent. */
    public List<LuiClEvent> eventList = new ArrayList<>();
    private final BufferedReader reader;
    private final List<LuiClEvent> read = new ArrayList<>();

    public LuiClEventReader(BufferedReader reader, LuiMsgWriter msgWriter, Object totalTimer) {
        this.reader = reader;
    }

    public BufferedReader getReader() {
        return reader;
    }

    public void readEvents() {
        read.clear();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                read.add(new LuiClEvent(line));
                break;
            }
        } catch (IOException ex) {
            // the end of the input: no event comes
        }
    }

    public void readEventsII() {
        readEvents();
    }

    /** The next event of the last read, then null. */
    public LuiClEvent getEvent() {
        return read.isEmpty() ? null : read.remove(0);
    }
}
