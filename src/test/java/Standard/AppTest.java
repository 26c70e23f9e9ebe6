package Standard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import luiserver.LuiAppProp;
import luiserver.LuiAppWFE;
import luiserver.LuiApplication;

/**
 * Builds the application from settings as example/Run.java does, with the client's events taken
 * from a script, and drives it through app.parser with the current form's property as pProp.
 */
abstract class AppTest {
    LuiApplication app;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the application; settings are key=value pairs added to (or replacing) the test settings. */
    LuiApplication start(String events, String... settings) throws Exception {
        Properties s = new Properties();
        s.setProperty("AppCode", "TEST");
        s.setProperty("User", "tester");
        s.setProperty("Lang", "ENG");
        s.setProperty("FormsDir", "src/test/resources/forms");
        s.setProperty("StartForm", "MAIN");
        s.setProperty("TmpDir", "target/tmp");
        s.setProperty("CryptKey", "test-key");
        for (String kv : settings) s.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        new java.io.File("target/tmp").mkdirs();
        app = new LuiApplication(s, new BufferedReader(new StringReader(events)), new PrintStream(out, true, StandardCharsets.UTF_8));
        if (s.getProperty("StartForm") != null) app.executeForm(s.getProperty("StartForm"), "", "", "");
        return app;
    }

    LuiAppProp prop(String text) {
        LuiAppWFE owner = app.forms.containsKey(app.getVal("FormID")) ? app.forms.get(app.getVal("FormID")) : app;
        return new LuiAppProp(owner, "Input", text);
    }

    String compute(String text) throws Exception {
        return app.parser.compute(text, prop(text));
    }

    void execute(String text) throws Exception {
        app.parser.execute(text, prop(text));
    }

    /** What the application has written: messages, and the client commands sent so far. */
    String output() {
        app.commandWriter.flush();
        return out.toString(StandardCharsets.UTF_8);
    }
}
