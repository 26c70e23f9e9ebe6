/*
 * Checks the jobs that act on the whole application through the expression parser. Each test
 * starts a fresh application with AppTest's settings, plus its own key=value settings where given.
 * It then computes or executes brace expressions and compares the results, the session, the
 * properties or the queued messages. Later steps depend on the state that earlier steps leave
 * behind, such as the open session, the chosen language or SuppressErrors on the form.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LuiExceptionMsg.LuiException;
import org.junit.jupiter.api.Test;

/** The jobs that work on the application as a whole: rights, sessions, crypting, shell, scripts, languages. */
class AppJobsTest extends AppTest {
    @Test
    void accessAnswersFromTheGrantedRights() throws Exception {
        start("", "Right.FORM.MAIN.EDIT=Y");
        // Only the EDIT right is granted, so the DELETE check answers N. The two answers share one
        // string, split by the literal space between the expressions.
        assertEquals("Y N", compute("{Access:FORM;MAIN;EDIT} {Access:FORM;MAIN;DELETE}"));
    }

    @Test
    void openSessionReplacesTheSessionAndCloseSessionEndsIt() throws Exception {
        start("");
        execute("{OpenSession:Mode:A}");
        String first = app.getLuiSessionID();
        execute("{OpenSession:Mode:B}");
        // A second OpenSession does not reuse the first session: it gets a new ID, and its props
        // hold the Mode of the second call.
        assertNotEquals(first, app.getLuiSessionID());
        assertEquals("B", app.luiSession.props.Get_Element("Mode"));
        execute("{CloseSession:}");
        assertNull(app.luiSession);
    }

    @Test
    void decrUndoesEncrOnlyWhenDecryptIsAllowed() throws Exception {
        start("", "Decrypt=Y");
        String secret = compute("{ENCR:pass word}");
        assertNotEquals("pass word", secret);
        assertEquals("pass word", compute("{DECR:" + secret + "}"));
        assertThrows(LuiException.class, () -> compute("{DECR:not a cipher text}"));
        // A restart without Decrypt=Y makes DECR return asterisks instead of the plain text.
        start("");
        assertEquals("********", compute("{DECR:{ENCR:pass word}}"));
    }

    @Test
    void hostRunsTheCommandWithItsParameters() throws Exception {
        start("");
        // The pairs after the command become variables of the shell, and expressions in their
        // values, such as F:NAME, are computed first. A #$ inside a value reaches the shell as a
        // semicolon.
        assertEquals("hi World\n", compute("{HOST:echo \"$GREET\";GREET:hi {F:NAME}}"));
        assertEquals("[a;b]\n", compute("{HOST:echo \"[$V]\";V:a#$b}"));
    }

    @Test
    void jsComputesAValue() throws Exception {
        start("");
        assertEquals("3 World", compute("{JS:(1+2)+' {F:NAME}'}"));
    }

    @Test
    void jsExecuteChangesAnElementAFormAndTheApplication() throws Exception {
        start("");
        execute("{JS:NAME='Zed';Elements.GREETING.Color='red';Form.Title='T';Application.Mode='M'}");
        assertEquals("Hello, Zed!|red|T|M", compute("{F:GREETING}|{ElementProperty:GREETING.Color}|{FormProperty:Title}")
                + "|" + app.getProperty("Mode"));
        // a property set to null is cleared, and the rest of the script's changes still land
        execute("{JS:Elements.GREETING.Color=null;NAME='Ann'}");
        assertEquals("Hello, Ann!|", compute("{F:GREETING}|{ElementProperty:GREETING.Color}"));
    }

    @Test
    void languageSwitchesTheLanguageThatNLSChooses() throws Exception {
        start("");
        // Before Language is called, the start setting ENG picks Yes. A leading (RUS) picks the
        // language for that one expression only.
        assertEquals("Yes Да", compute("{NLS:RUS:Да;ENG:Yes;} {NLS:(RUS)RUS:Да;ENG:Yes;}"));
        assertEquals("Русский", compute("{Language:RUS}"));
        assertEquals("Да", compute("{NLS:RUS:Да;ENG:Yes;}"));
    }

    @Test
    void runApplicationGivesTheApplicationsName() throws Exception {
        start("", "AppName=Test application");
        assertEquals("Test application", compute("{RunApplication:}"));
    }

    @Test
    void scriptErrorsUnknownLanguagesAndEmptyTexts() throws Exception {
        start("");
        // A script that names an unknown object makes compute return the error text, which
        // contains that name, and queue message LUI-00033. Once SuppressErrors is set on the form,
        // the result is empty instead.
        assertTrue(compute("{JS:nosuch.x}").contains("nosuch"));
        assertEquals("LUI-00033", app.msgWriter.msgArray.get(0).code);
        execute("{FormProperty:SuppressErrors=Y}");
        assertEquals("", compute("{JS:nosuch.x}"));
        // An unknown language code leaves English in place, and NLS with no variants gives an
        // empty string.
        assertEquals("English|", compute("{Language:XX}|{NLS:}"));
    }
}
