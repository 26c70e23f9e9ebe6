// The start: does the host's part. It builds the application from the settings file named on the
// command line, opens the start form, then reads its input line by line: a line that begins with
// ! is executed, any other line that is not blank or a # comment is computed and its result
// printed. Queued client commands are printed after each line. When a plug-in waits for the user,
// the next input lines are its events (EventName Param:value;Param:value;).

import LuiExceptionMsg.LuiException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;
import luiserver.LuiAppProp;
import luiserver.LuiAppWFE;
import luiserver.LuiApplication;

public class Run {
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        LuiApplication app = new LuiApplication(settings, in, out);
        if (settings.getProperty("StartForm") != null) app.executeForm(settings.getProperty("StartForm"), "", "", "");
        app.commandWriter.flush();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            LuiAppWFE owner = app.forms.containsKey(app.getVal("FormID")) ? app.forms.get(app.getVal("FormID")) : app;
            LuiAppProp prop = new LuiAppProp(owner, "Input", line);
            try {
                if (line.startsWith("!")) app.parser.execute(line.substring(1), prop);
                else out.println(app.parser.compute(line, prop));
            } catch (LuiException | SQLException ex) {
                out.println("ERROR " + ex.getMessage());
            }
            app.commandWriter.flush();
        }
    }
}
