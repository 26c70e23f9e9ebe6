/*
 * Checks the database jobs against the database of the application's LUI$ connection. Each test
 * starts a fresh application and an emptied t_i3_lob table. The db helper opens its own JDBC
 * connection for each statement, so rows are set up and checked apart from the application's
 * connections, while the jobs run through compute and execute. Failures are checked through the
 * last queued message. executeForm makes the named form current for the expressions that follow.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseTest extends AppTest {
    /**
     * Holds each byte value from 0 to 255 once, so a round trip through a bytea column and a file
     * shows any byte that is lost or changed.
     */
    static final byte[] BYTES = new byte[256];

    static {
        // The cast turns 128 to 255 into -128 to -1, which have the same bits as the unsigned
        // values.
        for (int i = 0; i < 256; i++) BYTES[i] = (byte) i;
    }

    @BeforeEach
    void setUp() throws Exception {
        start("");
        // The table is created on the first run and emptied before every test, so rows from one
        // test never reach another.
        db("create table if not exists t_i3_lob (id int, b bytea, c text)");
        db("delete from t_i3_lob");
    }

    /** Runs a statement on the settings' database; the first column of the first row, if any. */
    String db(String sql, Object... params) throws Exception {
        // Opens a connection from the URL of the application's LUI$ connection, outside the
        // application's pool, and try-with-resources closes it after the one statement.
        try (Connection c = DriverManager.getConnection(app.userDbConnections.get("LUI$").dbURL);
             PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC numbers parameters from 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // execute returns false for an update or DDL, which gives no result set, and then the
            // helper returns null.
            if (!ps.execute()) return null;
            ResultSet rs = ps.getResultSet();
            // A query with no rows also gives null.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    String lastMsg() {
        // Returns the newest queued message as text, or empty if there is none. The tests check
        // its prefix, such as SQL: or a message code.
        return app.msgWriter.msgArray.isEmpty() ? "" : app.msgWriter.msgArray.get(app.msgWriter.msgArray.size() - 1).toString();
    }

    @Test
    void sqlResultsMarkersDmlAndErrors() throws Exception {
        assertEquals("2", compute("{SQL:select 1+1}"));
        String rows = " 'a' n, 1 v union all select 'b', 2";
        // 2JSONARRAY turns each row into a JSON array, with strings quoted and numbers bare, and
        // joins the rows with commas.
        assertEquals("[\"a\",1],[\"b\",2]", compute("{SQL:select /*2JSONARRAY*/" + rows + "}"));
        // NAME-VALUE takes the first column as the name and the whole row as the value, while the
        // NN form leaves the first column out of the value.
        assertEquals("{name:\"a\",value:[\"a\",1]},{name:\"b\",value:[\"b\",2]}", compute("{SQL:select /*2JSONARRAY_NAME-VALUE*/" + rows + "}"));
        assertEquals("{name:\"a\",value:[1]},{name:\"b\",value:[2]}", compute("{SQL:select /*2JSONARRAY_NAME-VALUENN*/" + rows + "}"));
        // F:NAME in the statement is computed first, so World is stored.
        execute("{SQL:insert into t_i3_lob(id, c) values (7, '{F:NAME}')}");
        assertEquals("World", compute("{SQL:select c from t_i3_lob where id=7}"));

        // An SQL error gives an empty result and queues a message that starts with SQL: and quotes
        // the statement.
        assertEquals("", compute("{SQL:select nosuch}"));
        assertTrue(lastMsg().startsWith("SQL: ") && lastMsg().contains("select nosuch"), lastMsg());
        int n = app.msgWriter.msgArray.size();
        // With SuppressErrors set on the form, the error queues no message, so the count stays the
        // same.
        execute("{FormProperty:SuppressErrors=Y}");
        assertEquals("", compute("{SQL:select nosuch}"));
        assertEquals(n, app.msgWriter.msgArray.size());
    }

    @Test
    void sql2jsarrayFillsTheJavaScriptArray() throws Exception {
        compute("{JS:1}"); // the JavaScript engine starts with the JS plug-in
        // ARRAY names the JavaScript variable, and MODE:NVNN gives name-value objects without the
        // name column in the value, as the JSON read back shows.
        execute("{SQL2JSARRAY:(ARRAY:I3A;MODE:NVNN;)select 'x', 1 union all select 'y', 2}");
        assertEquals("[{\"name\":\"x\",\"value\":[1]},{\"name\":\"y\",\"value\":[2]}]", compute("{JS:JSON.stringify(I3A)}"));
    }

    @Test
    void plpgsqlReturnsAndChangesTheForm() throws Exception {
        // The result is whatever the block leaves in the setting LUI.RETVAL. A block that sets
        // nothing gives empty, and a failing block gives empty plus an SQL: message that names the
        // unknown function.
        assertEquals("42", compute("{PLPGSQL:begin perform set_config('LUI.RETVAL', (6*7)::text, false); end;}"));
        assertEquals("", compute("{PLPGSQL:begin null; end;}"));
        assertEquals("", compute("{PLPGSQL:begin perform i3_nosuch(); end;}"));
        assertTrue(lastMsg().startsWith("SQL: ") && lastMsg().contains("i3_nosuch"), lastMsg());
        // The block returns a new element, form properties and application properties as JSON in
        // three LUI settings, and the job applies them to the current form and the application.
        execute("{PLPGSQL:begin"
                + " perform set_config('LUI.ELEMENTS', json_build_object('NEWEL', json_build_object('EType','FIELD','Name','New','Value','v1','CAPTION','Cap'))::text, false);"
                + " perform set_config('LUI.FORM_PROPERTIES', json_build_object('I3FP','fv')::text, false);"
                + " perform set_config('LUI.APP_PROPERTIES', json_build_object('I3AP','av')::text, false); end;}");
        assertEquals("Cap", compute("{ElementProperty:NEWEL.CAPTION}"));
        // The Value given for the new element is read back as its DEFINITION property.
        assertEquals("v1", compute("{ElementProperty:NEWEL.DEFINITION}"));
        assertEquals("fv", compute("{FormProperty:I3FP}"));
        assertEquals("av", compute("{ApplicationProperty:I3AP}"));
        // an element with no properties is skipped, and the form's properties still come back
        execute("{PLPGSQL:begin perform set_config('LUI.ELEMENTS', json_build_object('NAME', json_build_object())::text, false);"
                + " perform set_config('LUI.FORM_PROPERTIES', json_build_object('I3FQ','fq')::text, false); end;}");
        assertEquals("fq", compute("{FormProperty:I3FQ}"));
    }

    @Test
    void dbConnectDescribeStatisticAndDisconnect() throws Exception {
        String url = app.userDbConnections.get("LUI$").dbURL;
        // PASSWORDC takes a password that is already encrypted, and the connection keeps it in
        // that form, which decrypts to the plain one. The SQL pair runs when the connection opens,
        // as application_name shows.
        execute("{DBConnect:I3C;NAME:Second;URL:" + url + ";PASSWORDC:{ENCR:secret};SCHEMA:public;SQL:set application_name to 'i3'}");
        // With the code alone, DBConnect computes a description of the connection as NAME:value;
        // pairs, including MODE PERSONAL and DBMS_TYPE PG.
        String d = compute("{DBConnect:I3C}");
        assertTrue(d.contains("NAME:Second;MODE:PERSONAL;") && d.contains("SCHEMA:public;") && d.contains("DBMS_TYPE:PG;"), d);
        assertEquals("secret", app.crypter.decrypt(app.userDbConnections.get("I3C").getPWDC()));
        // The new connection becomes the application's Connection property, and the (I3C) prefix
        // sends a query to it.
        assertEquals("I3C", compute("{ApplicationProperty:Connection}"));
        assertEquals("i3", compute("{SQL:(I3C)show application_name}"));

        app.executeForm("I3_BLANK", "", "", "");
        execute("{F:PWD=hunter2}"); // a hidden field (CHANGING H) whose CHANGING nobody has read
        // Statistic computes an HTML page with a row per connection, showing its validity,
        // transaction state and open cursors. A hidden field shows as asterisks there, while its
        // own value stays the same.
        String page = compute("{Statistic:Stat}");
        assertTrue(page.contains("<td>I3C</td>") && page.contains("valid<BR>") && page.contains("transactions:N") && page.contains("Opened cursors:0"), page);
        assertTrue(page.contains("<td>******</td>") && !page.contains("hunter2"), page);
        assertEquals("hunter2", compute("{F:PWD}"));
        // the last form's footer sums every Total row of the page, and a second page counts anew
        for (String p : new String[]{page, compute("{Statistic:Stat}")}) {
            int rows = 0, footer = -1;
            // The pattern matches either a Total row, whose sixth cell holds the count, or the
            // Calculations number of the footer. Group 1 or group 2 tells which one matched.
            Matcher m = Pattern.compile("<td>Total:</td>(?:<td></td>){4}<td>(\\d+)</td>|<div>Calculations:(\\d+),").matcher(p);
            while (m.find()) if (m.group(1) != null) rows += Integer.parseInt(m.group(1)); else footer = Integer.parseInt(m.group(2));
            assertEquals(rows, footer, p);
        }
        // The page's style comes from the common LUI property STATISTIC_CSS, placed just before
        // the head closes.
        assertTrue(page.contains(db("select value from lui_t_application_property where app_code='LUI' and code='STATISTIC_CSS'") + "</head>"), page);
        execute("{Statistic:Stat}");
        // Executing sends the page as an Info command with the application code TEST, the title
        // and target Tab.
        assertTrue(output().contains("STATISTIC Info Code:TEST;Title:Stat;Target:Tab;Content:<html>"));

        // Disconnecting removes the connection from the map and clears the Connection property.
        execute("{DBDisconnect:I3C}");
        assertFalse(app.userDbConnections.containsKey("I3C"));
        assertEquals("", compute("{ApplicationProperty:Connection}"));
    }

    @Test
    void dbDisconnectOfACommonConnectionEndsItsSessionsAndTheFormGoesBackToLui() throws Exception {
        app.executeForm("I4_LIST", "", "", ""); // a form with no Connection of its own
        String url = app.userDbConnections.get("LUI$").dbURL;
        // ApplicationName is added to the URL with & if it already has a query part, and with ?
        // otherwise, so the server sessions of this connection can be counted by name.
        execute("{DBConnect:I8C;MODE:COMMON;URL:" + url + (url.contains("?") ? "&" : "?") + "ApplicationName=i8common;SQL:select 1}");
        assertEquals("i8common", compute("{SQL:show application_name}"));
        String sessions = "select count(*) from pg_stat_activity where application_name='i8common'";
        // Exactly one server session carries the name while the common connection is open.
        assertEquals("1", db(sessions));
        execute("{DBDisconnect:I8C}");
        // The server may take a moment to drop a closed session, so the count is polled up to 50
        // times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && !"0".equals(db(sessions)); i++) Thread.sleep(100);
        assertEquals("0", db(sessions));
        // After the disconnect, the form's queries run on the application's LUI connection again.
        assertEquals("2", compute("{SQL:select 1+1}"));
    }

    @Test
    void f2sqlBothWays() throws Exception {
        // F2SQL gives a field's value as an SQL literal: text is quoted, and a date becomes
        // to_date with the form's format.
        assertEquals("'World'", compute("{F2SQL:NAME}"));
        app.executeForm("I3_BLANK", "", "", "");
        assertEquals("to_date('31.12.2024','DD.MM.YYYY')", compute("{F2SQL:DT}"));
        // With =, F2SQL goes the other way: an ISO date is read into the field, which then shows
        // it in the form's format.
        execute("{F2SQL:DT=2024-01-02}");
        assertEquals("02.01.2024", compute("{F:DT}"));
        // in query-by-example mode the condition of the current row is the value
        app.executeForm("I2_LIST", "", "", "").listQBE.put("1", new HashMap<>(Map.of("B", "5%")));
        // QBE mode with CurrentRow 1 makes F2SQL read the condition stored under row 1 for column
        // B instead of the field, quoted as a literal.
        app.forms.get(app.getVal("FormID")).setVal("Is_QBE_Mode", "Y");
        app.forms.get(app.getVal("FormID")).setVal("CurrentRow", "1");
        assertEquals("'5%'", compute("{F2SQL:B}"));
    }

    @Test
    void withNoFormTheApplicationsConnectionServes() throws Exception {
        db("insert into t_i3_lob(id, c) values (1, 'text')");
        // With an empty FormID there is no current form, so AppTest.prop falls back to the
        // application as the owner.
        app.setVal("FormID", "");
        assertEquals("2", compute("{SQL:select 1+1}"));
        assertEquals("7", compute("{PLPGSQL:begin perform set_config('LUI.RETVAL', '7', false); end;}"));
        // Columns2JSON describes each selected column by table, name and type, and an int column
        // is reported as NUMBER.
        assertEquals("[{\"tab\":\"t_i3_lob\",\"col\":\"id\",\"dt\":\"NUMBER\"}]", compute("{Columns2JSON:select id from t_i3_lob}"));
        compute("{Lob2File:select c from t_i3_lob where id=1;File:i3.txt;Type:C}");
        // The file name is taken inside TmpDir.
        assertEquals("text", Files.readString(Path.of("target/tmp/i3.txt")));
    }

    @Test
    void columns2json() throws Exception {
        String cols = "[{\"tab\":\"t_i3_lob\",\"col\":\"id\",\"dt\":\"NUMBER\"},{\"tab\":\"t_i3_lob\",\"col\":\"c\",\"dt\":\"CHAR\"}]";
        assertEquals(cols, compute("{Columns2JSON:select id, c from t_i3_lob}"));
        // A where clause that names an unknown column still gets its select list described, while
        // a select list that fails gives one entry with empty fields.
        assertEquals(cols, compute("{Columns2JSON:select id, c from t_i3_lob where nosuch=1}"));
        String none = "[{\"tab\":\"\",\"col\":\"\",\"dt\":\"\"}]";
        assertEquals(none, compute("{Columns2JSON:select nosuch}"));
    }

    @Test
    void applicationPropertyFromTheDatabase() throws Exception {
        // Clears the I3_ rows of earlier runs, so the inserts do not add duplicates.
        db("delete from lui_t_application_property where app_code='TEST' and code like 'I3_%'");
        // The row for ENG wins over the row with a null language, because ENG is the current
        // language.
        db("insert into lui_t_application_property(app_code, code, lang_code, value) values ('TEST','I3_P',null,'all'),('TEST','I3_P','ENG','eng')");
        // in_memory N makes the property be read from the database on each compute, so the update
        // shows on the next read.
        db("insert into lui_t_application_property(app_code, code, value, in_memory) values ('TEST','I3_Q','q1','N')");
        assertEquals("eng", compute("{ApplicationProperty:I3_P}"));
        assertEquals("q1", compute("{ApplicationProperty:I3_Q}"));
        db("update lui_t_application_property set value='q2' where code='I3_Q'");
        assertEquals("q2", compute("{ApplicationProperty:I3_Q}"));
        // Assigning with = puts the value in memory, and that value is returned from then on
        // instead of the ENG row.
        execute("{ApplicationProperty:I3_P=mem}");
        assertEquals("mem", compute("{ApplicationProperty:I3_P}"));
    }

    @Test
    void saveConfigClearVisualDeleteConfig() throws Exception {
        // Conditions are found through the ids of their configs, so they are deleted while those
        // configs still exist. All three tables are cleared of earlier runs.
        db("delete from lui_t_user_condition where usrcfg_id in (select id from lui_t_user_config where parent_form in ('I3_LIST','I3_FEAT'))");
        db("delete from lui_t_user_config where parent_form in ('I3_LIST','I3_FEAT')");
        db("delete from lui_t_user_pref where form_code in ('I3_LIST','I3_FEAT')");
        // A width preference of NAME under config C1, which SaveConfig copies to the new config.
        db("insert into lui_t_user_pref(value,user_name,element_code,form_code,property_code,config_code,app_code)"
                + " values ('50','tester','NAME','I3_LIST','WIDTH','C1','TEST')");
        String id = app.executeForm("I3_LIST", "", "", "").getFormID();
        // A query-by-example condition in row 1 for NAME, which SaveConfig stores as the config's
        // condition.
        app.forms.get(id).listQBE.put("1", new HashMap<>(Map.of("NAME", "a%")));
        // The new config records C1 as its parent, ID:1; as its order and Y for the menu.
        // DEFAULT:Y also stores a DEF_USER_CFG preference, and the form's UserConfiguration takes
        // the new id.
        execute("{SaveConfig:" + id + ";NAME:Mine;MENU:Y;DEFAULT:Y;}");
        String cfg = db("select id from lui_t_user_config where parent_form='I3_LIST' and name='Mine' and user_name='tester'"
                + " and parent_app='TEST' and parent_config='C1' and order_by='ID:1;' and menu_appr='Y'");
        assertEquals(cfg, app.forms.get(id).getVal("UserConfiguration"));
        assertEquals("NAME a%", db("select column_code||' '||condition from lui_t_user_condition where usrcfg_id=" + cfg));
        assertEquals(cfg, db("select value from lui_t_user_pref where form_code='I3_LIST' and property_code='DEF_USER_CFG'"));
        assertEquals("50", db("select value from lui_t_user_pref where form_code='I3_LIST' and property_code='WIDTH' and usrcfg_id=" + cfg));

        // ClearVisual brings the form's WIDTH rows down from two to one.
        execute("{ClearVisual:" + id + "}");
        assertEquals("1", db("select count(*) from lui_t_user_pref where form_code='I3_LIST' and property_code='WIDTH'"));
        // DeleteConfig by name removes the config together with its default preference.
        execute("{DeleteConfig:" + id + ";NAME:Mine;}");
        assertEquals("0", db("select count(*) from lui_t_user_config where parent_form='I3_LIST'"));
        assertEquals("0", db("select count(*) from lui_t_user_pref where form_code='I3_LIST' and property_code='DEF_USER_CFG'"));

        // a second form in the same window, whose FEATURE differs from its code
        String other = app.executeForm("I3_LIST", "FEATURE:I3_FEAT;", "", "").getFormID();
        // Putting the first form's ID in WindowID places the second form in the same window.
        app.forms.get(other).setVal("WindowID", id);
        // Takes the server time, so that sessions opened after this point can be counted.
        String before = db("select now()");
        for (int i = 0; i < 3; i++) execute("{ClearVisual:" + id + "}");
        // No new server session appears during the three ClearVisual calls. The checking
        // connection of db also starts after the stored time, so pid<>pg_backend_pid() leaves it
        // out.
        assertEquals("0", db("select count(*) from pg_stat_activity where datname=current_database()"
                + " and backend_start>cast(? as timestamptz) and pid<>pg_backend_pid()", before));
        execute("{SaveConfig:" + other + ";NAME:Other;DEFAULT:Y;}");
        // The default preference of the second form is kept under its FEATURE I3_FEAT, not under
        // I3_LIST.
        assertEquals("1", db("select count(*) from lui_t_user_pref where form_code='I3_FEAT' and property_code='DEF_USER_CFG'"));
        execute("{DeleteConfig:" + other + ";NAME:Other;}");
        assertEquals("0", db("select count(*) from lui_t_user_pref where form_code='I3_FEAT' and property_code='DEF_USER_CFG'"));

        // a user name with a quote
        start("", "User=o'neil");
        String q = app.executeForm("I3_LIST", "", "", "").getFormID();
        db("insert into lui_t_user_pref(value,user_name,element_code,form_code,property_code,config_code,app_code)"
                + " values ('50','o''neil','NAME','I3_LIST','WIDTH','C1','TEST')");
        // The quote does not stop ClearVisual or DeleteConfig from finding that user's rows, and
        // both end with none left.
        execute("{ClearVisual:" + q + "}");
        assertEquals("0", db("select count(*) from lui_t_user_pref where user_name='o''neil'"));
        db("insert into lui_t_user_config(id,parent_app,parent_form,parent_config,name,user_name)"
                + " values (nextval('lui_q_user_config'),'TEST','I3_LIST','C1','Q','o''neil')");
        execute("{DeleteConfig:" + q + ";NAME:Q;}");
        assertEquals("0", db("select count(*) from lui_t_user_config where user_name='o''neil'"));
    }

    @Test
    void lobsToAndFromFiles() throws Exception {
        Files.write(Path.of("target/tmp/i3.bin"), BYTES);
        Files.writeString(Path.of("target/tmp/i3.txt"), "Привет");
        // File2Lob reads the file from TmpDir and binds it to the ? of the statement. Type:C reads
        // it as text, and Remove:Y deletes the file afterwards.
        execute("{File2Lob:i3.bin;SQL:insert into t_i3_lob(id, b) values (1, ?)}");
        execute("{File2Lob:i3.txt;Type:C;Remove:Y;SQL:update t_i3_lob set c=? where id=1}");
        assertFalse(Files.exists(Path.of("target/tmp/i3.txt")));
        // Lob2File writes the first column of the query to a file in TmpDir and returns the path.
        assertEquals("target/tmp/i3.out", compute("{Lob2File:select b from t_i3_lob where id=1;File:i3.out}"));
        assertArrayEquals(BYTES, Files.readAllBytes(Path.of("target/tmp/i3.out")));
        compute("{Lob2File:select c from t_i3_lob where id=1;File:i3.txt;Type:C}");
        assertEquals("Привет", Files.readString(Path.of("target/tmp/i3.txt")));

        execute("{File2Lob:i3.none;SQL:insert into t_i3_lob(id, b) values (2, ?)}");
        // A missing file queues LUI-00099 with the path, and a failing query queues an SQL:
        // message.
        assertTrue(lastMsg().startsWith("LUI-00099: target/tmp/i3.none"), lastMsg());
        compute("{Lob2File:select nosuch;File:i3.out}");
        assertTrue(lastMsg().startsWith("SQL: "), lastMsg());
    }

    @Test
    void elementFile2File() throws Exception {
        db("delete from lui_t_value where form_code='I3_BLANK'");
        // The (Object) cast passes the array as one parameter instead of spreading it as the
        // varargs.
        db("insert into lui_t_value values ('TEST','I3_BLANK','C1','FILE1','FILE_NAME',?)", (Object) BYTES);
        app.executeForm("I3_BLANK", "", "", "");
        // Writes the stored bytes of FILE1 to the file in TmpDir that the next line reads back.
        execute("{ElementFILE2File:FILE1}");
        assertArrayEquals(BYTES, Files.readAllBytes(Path.of("target/tmp/i3_f.bin")));
    }

    @Test
    void procQueryRows() throws Exception {
        app.executeForm("I3_BLANK", "", "", "");
        // #( and #) stand for nested braces. ActionBefore sets ACC to B, each of the three rows
        // appends its N, and ActionAfter appends A, giving B, B1, B12, B123, B123A.
        execute("{ProcQueryRows:select n \"N\" from generate_series(1,3) n;ActionBefore:#(F:ACC=B#);"
                + "ActionRow:#(F:ACC=#(F:ACC#)#(F:N#)#);ActionAfter:#(F:ACC=#(F:ACC#)A#)}");
        assertEquals("B123A", compute("{F:ACC}"));
    }

    @Test
    void helpPagesOfListAndBlank() throws Exception {
        db("delete from lui_t_application_property where app_code='TEST' and code='HELP_CSS'");
        // The application's own HELP_CSS appears in the help page.
        db("insert into lui_t_application_property(app_code, code, value) values ('TEST','HELP_CSS',?)", "<style>.i3{}</style>");
        app.executeForm("I3_LIST", "", "", "");
        String list = compute("{Help:Goods}");
        assertTrue(list.contains("<style>.i3{}</style>") && list.contains("List columns") && list.contains("The name of the goods")
                && list.contains("Open card") && list.contains("Row"), list);
        // A double-click action is described with the column title in guillemets, and actions
        // without a description add no How execute text.
        assertTrue(list.contains("<span>doubleclick</span> at cell of &laquo;Title&raquo;") && !list.contains("How execute"), list);
        assertTrue(closesWhatItOpens(list), list);
        // with no HELP_CSS of its own, the application gets the common one
        db("delete from lui_t_application_property where app_code='TEST' and code='HELP_CSS'");
        app.executeForm("I3_BLANK", "", "", "");
        String blank = compute("{Help:Card}");
        // Without a HELP_CSS of its own, the page carries the common LUI one.
        assertTrue(blank.contains(db("select value from lui_t_application_property where app_code='LUI' and code='HELP_CSS'")), blank);
        // Each text must be present, and the assertion message names the one that is missing.
        for (String s : new String[]{"Form fields", "Value switch", "Select a value from the list of possible values",
                "Enter a value without displaying characters", "Display only", "Date by formst DD.MM.YYYY"})
            assertTrue(blank.contains(s), s);
        assertTrue(closesWhatItOpens(blank), blank);
        // a menu action after one whose ROLE is CLOSE still has its own items listed
        app.executeForm("I14_MENU", "", "", "");
        String menu = compute("{Help:Menu}");
        assertTrue(menu.contains("Open the file") && closesWhatItOpens(menu), menu);
    }

    /** Whether the page closes each div and table that it opens, and no other. */
    static boolean closesWhatItOpens(String page) {
        // Each tag is counted on its own: an opening tag adds one and a closing tag takes one
        // away. A closing tag before any opening one sends the depth below zero and stops the
        // scan, and the page passes only if the depth ends at zero.
        for (String tag : new String[]{"div", "table"}) {
            int depth = 0;
            // The tag name must be followed by whitespace or >, so longer tag names that begin
            // with it are not counted.
            Matcher m = Pattern.compile("<(/?)" + tag + "[\\s>]").matcher(page);
            while (depth >= 0 && m.find()) depth += m.group(1).isEmpty() ? 1 : -1;
            if (depth != 0) return false;
        }
        return true;
    }
}
