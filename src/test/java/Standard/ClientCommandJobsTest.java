/*
 * Checks the jobs that queue commands for the client or messages for the user. Each test computes
 * or executes expressions, then calls output(), which flushes the command writer, and compares the
 * lines in the order they were sent. Each line gives the job, the command, then Name:value; pairs.
 * For HTML and StyleSheet, compute only returns text, while execute queues the command.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The jobs that send commands to the client or messages to the user. */
class ClientCommandJobsTest extends AppTest {
    @Test
    void htmlComputesItsTextAndExecuteSendsIt() throws Exception {
        start("");
        assertEquals("<b>World</b>", compute("{HTML:<b>{F:NAME}</b>}"));
        execute("{HTML:(Title:T;Target:M)<b>{F:NAME}</b>}");
        // A parenthesis that never closes is not read as options. The whole text becomes the
        // content, and Title and Target fall back to empty and Window.
        execute("{HTML:(no end<i>}");
        // The short option Target:M arrives as Modal, and F:NAME in the content is computed before
        // sending.
        assertEquals("HTML Info Code:Info;Title:T;Target:Modal;Content:<b>World</b>;\n"
                + "HTML Info Code:Info;Title:;Target:Window;Content:(no end<i>;\n", output());
    }

    @Test
    void rtEditorOpensTheEditorOfAField() throws Exception {
        start("");
        execute("{RTeditor:NAME}");
        // A name that is not a field of the form queues nothing, so only one editor command
        // appears.
        execute("{RTeditor:NONE}");
        assertEquals("RTeditor for NAME Editor FormID:F1;Field:NAME;\n", output());
    }

    @Test
    void runApplicationSendsTheOpenEvent() throws Exception {
        start("", "ApplicationURL=http://localhost/app/", "ClientHostName=localhost");
        execute("{RunApplication:OTHER;LANG:ENG}");
        // The host name and URL come from the settings, and the parameters after the application
        // code are joined with #$ separators.
        assertEquals("RunApplication Event EventCode:Open;"
                + "Params:AppCode:OTHER#$Lang:ENG#$HostName:localhost#$URL:http://localhost/app/#$;MS:1;\n", output());
    }

    @Test
    void showMessageComputeRemovesTheMessageExecuteKeepsIt() throws Exception {
        start("");
        assertEquals("I2-1: hello; World", compute("{ShowMessage:I2-1;A:hello;B:{F:NAME}}"));
        assertTrue(app.msgWriter.msgArray.isEmpty());
        // REMOVE:N keeps the message in the queue even though it is computed, and execute keeps
        // its message too.
        assertEquals("I2-2: kept", compute("{ShowMessage:I2-2;A:kept;REMOVE:N}"));
        execute("{ShowMessage:I2-3;A:shown}");
        assertEquals("[I2-2: kept, I2-3: shown]", app.msgWriter.msgArray.toString());
    }

    @Test
    void styleSheetSendsTheSkinAndRemembersIt() throws Exception {
        start("");
        assertEquals("", compute("{StyleSheet:}"));
        execute("{StyleSheet:dark}");
        assertEquals("dark", compute("{StyleSheet:}"));
        assertEquals("Init Init Skin:dark;\n", output());
    }

    @Test
    void chartControlSendsTheCommandToTheForm() throws Exception {
        start("");
        execute("{ChartControl:F1;Command:Zoom;Data:[1,2]}");
        // With a single argument, the current form F1 is used, the argument becomes the command,
        // and Data is sent empty.
        execute("{ChartControl:Refresh}");
        assertEquals("ChartControl Chart FormID:F1;Command:Zoom;Data:[1,2];\n"
                + "ChartControl Chart FormID:F1;Command:Refresh;Data:;\n", output());
    }

    @Test
    void urlExecuteOpensTheAddress() throws Exception {
        start("");
        execute("{URL:(Target:W;Mode:x)http://localhost/a}");
        execute("{URL:http://localhost/b}");
        // With no options, the target is Tab and no Params pair is sent. The option W becomes
        // Window, and other options go into Params.
        assertEquals("OpenURL URL Address:http://localhost/a;Params:Mode:x#$;Target:Window;\n"
                + "OpenURL URL Address:http://localhost/b;Target:Tab;\n", output());
    }
}
