// Stand-in for the host's luiserver.LuiApplication: one running application, built from a set of
// settings (see README.md), with its forms, connections, client streams, parser and plug-ins.
package luiserver;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;
import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.script.ScriptEngine;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class LuiApplication extends LuiAppWFE {
    /** The settings that are not application properties. */
    static final List<String> OWN_SETTINGS = List.of("AppCode", "AppName", "User", "Lang", "FormsDir", "StartForm",
            "DbUrl", "CryptKey", "Decrypt");

    public String name;
    public Properties settings;
    public Map<String, LuiAppForm> forms = new LinkedHashMap<>();
    public Map<String, LuiAppConn> userDbConnections = new LinkedHashMap<>();
    public LuiNLS NLS;
    public LuiCrypter crypter;
    /** May the user see decrypted texts. */
    public boolean decr;
    public LuiMsgWriter msgWriter;
    public LuiClCommandWriter commandWriter;
    public LuiClEventReader eventReader;
    public Object TotalTimer = null;
    public LuiConnPool metaConnPool;
    public LuiDataConverter dataConverter;
    public LuiLog log = new LuiLog();
    public LuiSession luiSession;
    public ScriptEngine JSengine;
    public ScriptObjectMirror JSContents;
    public LuiParser parser;
    LuiSeance seance = new LuiSeance(this);
    long scn;
    int formCounter;

    /**
     * Builds the application from its settings: the client's events are read from in, commands and
     * messages are written to out. The database's schema is brought up to date.
     */
    public LuiApplication(Properties settings, BufferedReader in, PrintStream out) throws LuiException, SQLException {
        this.settings = settings;
        code = settings.getProperty("AppCode", "APP");
        name = settings.getProperty("AppName", code);
        for (String key : settings.stringPropertyNames()) {
            if (!OWN_SETTINGS.contains(key) && !key.startsWith("Right.")) addProperty(key, settings.getProperty(key));
        }
        // The URL of the application's folder, which the host always has (Print makes its icon's address of it).
        if (!properties.containsKey("AppDirURL")) addProperty("AppDirURL", settings.getProperty("ApplicationURL", ""));
        NLS = new LuiNLS(settings.getProperty("Lang", "RUS"));
        crypter = new LuiCrypter(settings.getProperty("CryptKey", ""));
        decr = settings.getProperty("Decrypt", "N").equals("Y");
        msgWriter = new LuiMsgWriter(out);
        commandWriter = new LuiClCommandWriter(out);
        eventReader = new LuiClEventReader(in, msgWriter, TotalTimer);
        eventReader.app = this;
        String url = LuiString.NVL(System.getenv("LUI_DB_URL"),
                settings.getProperty("DbUrl", "jdbc:postgresql://localhost:5432/test?user=postgres"));
        metaConnPool = new LuiConnPool(url, null, null, null);
        LuiDbConn lc = metaConnPool.GetFree(null, null, null, null, null);
        try (InputStream schema = LuiApplication.class.getResourceAsStream("/schema.sql")) {
            lc.getConnection().createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            dataConverter = new LuiDataConverter(lc, code, NLS);
        } catch (IOException ex) {
            throw new LuiException(ex.getMessage(), "", "", "", ex, "", this);
        } finally {
            metaConnPool.SetFree(lc);
        }
        addUserDbConnection("LUI$", "LUI$", "COMMON", null, null, url, null);
        parser = new LuiParser(this);
    }

    public String getAppUser() {
        return settings.getProperty("User", "");
    }

    public String getLuiSessionID() {
        return luiSession == null ? "" : luiSession.id;
    }

    public void setCurrentLANG(String lang) {
        NLS.setCurrentLANG(lang);
    }

    /** The right granted by the setting Right.<type>.<object>.<right>; N when none is granted. */
    public String getEffectiveRight(String objType, String objCode, String rightCode) {
        return settings.getProperty("Right." + objType + "." + objCode + "." + rightCode, "N");
    }

    public String getTmpDir() {
        String d = LuiString.NVL(getValue("TmpDir"), System.getProperty("java.io.tmpdir"));
        new File(d).mkdirs();
        return d.endsWith(File.separator) ? d : d + File.separator;
    }

    public String getTmpDirURL() {
        String u = LuiString.NVL(getValue("TmpDirURL"), new File(getTmpDir()).toURI().toString());
        return u.endsWith("/") ? u : u + "/";
    }

    private String getValue(String pCode) {
        try {
            return getProperty(pCode);
        } catch (LuiException | SQLException ex) {
            return null;
        }
    }

    public long getCurrentSCN() {
        return scn;
    }

    public void changeSCN(String reason) {
        scn++;
    }

    public LuiSeance getSeance() {
        return seance;
    }

    /** Sends the changed properties of every form to the client. */
    public void changes() throws LuiException, SQLException {
        for (LuiAppForm f : forms.values()) f.changes();
    }

    /** Runs the command through the system shell, the parameters (a collection) as environment variables; gives what it prints. */
    public String HOST(String cmd, String params) throws LuiException {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true);
        pb.environment().putAll(new LuiCollection_2(params));
        try {
            Process p = pb.start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException ex) {
            throw new LuiException(ex.getMessage(), "", "", "", ex, "", this);
        }
    }

    /** A text as a JavaScript string literal; null as null. */
    public String str2JSON(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** The property named by a path: Prop (application), Form.Prop (current form), Element.Prop or Form.Element.Prop. */
    public LuiAppProp findProperty(String path) {
        String[] p = path.split("\\.");
        LuiAppForm frm = forms.get(getVal("FormID"));
        LuiAppWFE o = p.length == 1 ? this : null;
        if (p.length == 2) o = p[0].equals("Form") ? frm : frm == null ? null : frm.elements.get(p[0]);
        if (p.length == 3 && frm != null) o = frm.elements.get(p[1]);
        return o == null ? null : o.properties.get(p[p.length - 1]);
    }

    /** [0] the connection: (CONN) before the statement, else the form's Connection, else the application's, else LUI$; [1] the statement. */
    public ArrayList<String> getAppConnAndStmt(String text, String s2, String formID) throws LuiException, SQLException {
        ArrayList<String> r = new ArrayList<>();
        String t = text.trim();
        int c = t.indexOf(')');
        if (t.startsWith("(") && c > 0) {
            r.add(t.substring(1, c).trim());
            r.add(t.substring(c + 1));
            return r;
        }
        LuiAppForm frm = forms.get(formID);
        String conn = frm == null ? "" : frm.getProperty("Connection");
        if (LuiString.is_null(conn)) conn = getProperty("Connection");
        r.add(LuiString.NVL(conn, "LUI$"));
        r.add(text);
        return r;
    }

    /** Opens a user connection; one that is not COMMON keeps its own connection. */
    public LuiAppConn addUserDbConnection(String connCode, String connName, String mode, String username, String password,
                                          String url, String schema) throws LuiException, SQLException {
        if (userDbConnections.containsKey(connCode)) userDbConnections.remove(connCode).disconnect();
        LuiAppConn ac = new LuiAppConn(this, connName, mode, username, password, url, schema);
        userDbConnections.put(connCode, ac);
        return ac;
    }

    /**
     * Opens the form of the form file FormsDir/code.form: its first line is the form's properties,
     * every other line one element. The new form becomes the current one, and the COMMAND of each
     * ACTION whose ROLE holds AUTO is executed.
     */
    public LuiAppForm executeForm(String formCode, String params, String callerFormID, String x) throws LuiException, SQLException {
        File file = new File(settings.getProperty("FormsDir", "."), formCode + ".form");
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            msgWriter.write("LUI-00004", new String[]{formCode, ex.toString()});
            return null;
        }
        String id = "F" + (++formCounter);
        LuiAppForm frm = new LuiAppForm(this, formCode, id);
        LuiAppForm caller = forms.get(callerFormID);
        frm.setVal("FormID", id);
        frm.setVal("WindowID", id);
        frm.setVal("CallerFormID", LuiString.NVL(callerFormID, ""));
        frm.setVal("RootFormID", caller == null ? id : caller.getVal("RootFormID"));
        frm.setVal("TransitParam", LuiString.NVL(params, ""));
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isBlank()) continue;
            LuiCollection_2 c = new LuiCollection_2(lines.get(i));
            if (i == 0) {
                c.forEach(frm::addProperty);
                continue;
            }
            LuiAppElement el = frm.addElement(c.Get_Element("Code"), c.Get_Element("EType"),
                    LuiString.String2Integer(c.Get_Element("Seq"), null), c.Get_Element("Name"), c.Get_Element("Parent"));
            for (String k : new String[]{"Code", "EType", "Seq", "Name", "Parent"}) c.remove(k);
            c.forEach(el::addProperty);
        }
        new LuiCollection_2(LuiString.NVL(params, "")).forEach(frm::addProperty);
        // a form belongs to the application unless its file names another Parent
        if (!frm.properties.containsKey("Parent")) frm.addProperty("Parent", "Application");
        frm.makeEl4order();
        forms.put(id, frm);
        setVal("FormID", id);
        for (LuiAppElement el : new ArrayList<>(frm.elSortedList)) {
            if (el.getType().equals("ACTION") && el.getProperty("ROLE").contains("AUTO") && el.properties.containsKey("COMMAND"))
                parser.execute(el.properties.get("COMMAND").startedValue, el.properties.get("COMMAND"));
        }
        return frm;
    }
}
