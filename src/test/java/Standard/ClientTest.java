/*
 * Checks the plug-ins that wait for the user. The script given to start is read line by line as
 * client events, each waiting plug-in takes the next event, and the chosen ID becomes the computed
 * value. A cancel breaks the action only when the form has a CurrentAction; without one, the
 * plug-in goes on to the next event. The LOVQ tests build a small table through the metadata
 * connection pool, and the table is dropped after each test.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LuiDbInterface.LuiDbConn;
import LuiExceptionMsg.LuiException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plug-ins that wait for the user, answered by the events of a script. */
class ClientTest extends AppTest {
    /** Roots 1 (a tree), 2, 3; 4 under 1. */
    static final String TREE = "{LOVQ:select id, name \"Name\", st \"ROW_STATUS\" from t_i4_lov"
            + " where coalesce(parent::text,'')='{PARENT_NODE}' order by id}";

    /**
     * Borrows a connection from the metadata pool and returns it in finally, so a failing
     * statement still gives the connection back.
     */
    void sql(String stmt) throws Exception {
        LuiDbConn lc = app.metaConnPool.GetFree(null, null, null, null, null);
        try {
            lc.executeDML(stmt);
        } finally {
            app.metaConnPool.SetFree(lc);
        }
    }

    /**
     * The table is emptied before the insert, so a table left from an earlier run does not hold
     * the rows twice. Row 1 has st 2 and is listed as a Tree, the rows with st 1 are listed as
     * Leaf, and only row 4 has a parent.
     */
    void table() throws Exception {
        sql("create table if not exists t_i4_lov(id int, name text, parent int, st int)");
        sql("delete from t_i4_lov");
        sql("insert into t_i4_lov values (1,'One',null,2),(2,'Two',null,1),(3,'Three',null,1),(4,'Four',1,1)");
    }

    @AfterEach
    void drop() throws Exception {
        // app is still null if a test failed before start returned, and then there is no pool to
        // run the drop on.
        if (app != null) sql("drop table if exists t_i4_lov");
    }

    /**
     * Marks the current form as being inside an action, so the next cancel throws break instead of
     * being skipped.
     */
    void currentAction() {
        app.forms.get(app.getVal("FormID")).setVal("CurrentAction", "SAVE");
    }

    @Test
    void lovqFirstPageThenChoice() throws Exception {
        // The # line of the script is skipped like a blank line, which leaves ChoiceLOV as the
        // only event.
        start("# the user picks a row\nChoiceLOV ID:2;\n");
        table();
        // The TITLE marker in the SQL comment after the alias gives the list its title.
        // PARENT_NODE is empty here, so only the roots 1, 2 and 3 are sent.
        assertEquals("2", compute(TREE.replace("\"Name\"", "\"Name\" /*[TITLE:Pick]*/")));
        assertTrue(output().contains("LOVQ LOV Title:Pick;HeadLines:COL1:Name#$;\n"
                + "LOVQ RowLOV Type:Tree;ID:1;Context:COL1:One#$;\n"
                + "LOVQ RowLOV Type:Leaf;ID:2;Context:COL1:Two#$;\n"
                + "LOVQ RowLOV Type:Leaf;ID:3;Context:COL1:Three#$;IsLast:Y;\n"), output());
    }

    @Test
    void lovqNextPart() throws Exception {
        start("NextPartLOV\nChoiceLOV ID:1001;\n");
        // 1001 rows are more than the first page, which ends at row 1000. NextPartLOV fetches the
        // rest under the LOVQ_NEXTPART group, with row 1001 marked IsLast.
        assertEquals("1001", compute("{LOVQ:select g, g \"N\" from generate_series(1,1001) g}"));
        assertTrue(output().contains("ID:1000;Context:COL1:1000#$;\nLOVQ_NEXTPART RowLOV Type:Leaf;ID:1001;Context:COL1:1001#$;IsLast:Y;\n"), output());
    }

    @Test
    void lovqSortFilterAndExpand() throws Exception {
        // The descending sort lists Two, Three, One, and the live filter on T keeps Two and Three.
        // The second compute sends a fresh list. Expanding ID 9 sends no rows, as the end of the
        // output shows, while expanding row 1 sends its child 4 with Parent:1.
        start("SetSortLOV OrderBy:-COL1;\nLivePickLOV Conditions:COL1:T#$;\nChoiceLOV ID:3;\nExpandLOV ID:9;\nExpandLOV ID:1;\nChoiceLOV ID:4;\n");
        table();
        assertEquals("3", compute(TREE));
        assertEquals("4", compute(TREE));
        String g = "LOVQ_SORTorFILTERorEXPAND ", out = output();
        assertTrue(out.contains("\n" + g + "ClearLOV \n"
                + g + "RowLOV Type:Leaf;ID:2;Context:COL1:Two#$;\n"
                + g + "RowLOV Type:Leaf;ID:3;Context:COL1:Three#$;\n"
                + g + "RowLOV Type:Tree;ID:1;Context:COL1:One#$;IsLast:Y;\n"
                + g + "ClearLOV \n"
                + g + "RowLOV Type:Leaf;ID:2;Context:COL1:Two#$;\n"
                + g + "RowLOV Type:Leaf;ID:3;Context:COL1:Three#$;IsLast:Y;\n"), out);
        assertTrue(out.endsWith("LOVQ RowLOV Type:Leaf;ID:3;Context:COL1:Three#$;IsLast:Y;\n"
                + g + "RowLOV Type:Leaf;ID:4;Context:COL1:Four#$;Parent:1;IsLast:Y;\n"), out);
    }

    @Test
    void lovqShortcutsAndCancel() throws Exception {
        start("ChoiceLOV ID:3;\nCancelLOV\nChoiceLOV ID:2;\nCancelLOV\n");
        table();
        assertEquals("3", compute(TREE));
        // a second LOV through the same plug-in: its one row is returned without asking
        assertEquals("4", compute(TREE.replace("{PARENT_NODE}", "1").replace("}", " /*notDisplayIfOneRow*/}")));
        // notDisplayifNoRows returns empty without waiting, so the first CancelLOV is still
        // unread.
        assertEquals("", compute("{LOVQ:select id from t_i4_lov where id<0 /*notDisplayifNoRows*/}"));
        // a cancel without a current action leaves the list open
        assertEquals("2", compute(TREE));
        currentAction();
        assertEquals("break", assertThrows(LuiException.class, () -> compute(TREE)).getMessage());
    }

    @Test
    void lovdDropDownAndListLov() throws Exception {
        start("DropDown FormID:F1;Field:NAME;Value:2;\nChoiceLOV ID:1;\n");
        // A CurrentField on a plain form makes LOVD send a DropDown for that field, and the Value
        // of the DropDown event is the answer.
        app.forms.get("F1").setVal("CurrentField", "NAME");
        assertEquals("2", compute("{LOVD:1:One;2:Two;}"));
        // Once the list form I4_LIST is open with a CurrentColumn, LOVD shows a full list titled
        // Choose instead of a drop-down. Each key:value pair becomes a row whose ID is the key.
        app.executeForm("I4_LIST", "", "F1", "").setVal("CurrentColumn", "A");
        assertEquals("1", compute("{LOVD:1:One;2:Two;}"));
        assertTrue(output().contains("LOVD DropDown FormID:F1;Field:NAME;Contents:1:One#$2:Two#$;\n"
                + "LOVD LOV Title:Choose;HeadLines:COL1:#$COL2:#$;\n"
                + "LOVD RowLOV Type:Leaf;ID:1;Context:COL1:1#$COL2:One#$;\n"
                + "LOVD RowLOV Type:Leaf;ID:2;Context:COL1:2#$COL2:Two#$;IsLast:Y;\n"), output());
        // no answer: the action breaks
        assertEquals("break", assertThrows(LuiException.class, () -> compute("{LOVD:1:One;}")).getMessage());
    }

    @Test
    void lovc() throws Exception {
        start("ChoiceLOV ID:2;\nCancelLOV\n");
        // The first argument is the title, and each key:value pair becomes a row with the key as
        // its ID and both parts as its columns.
        assertEquals("2", compute("{LOVC:Pick;1:One;2:Two;}"));
        assertTrue(output().contains("LOVC LOV Title:Pick;HeadLines:COL1:#$COL2:#$;\n"
                + "LOVC RowLOV ID:1;Context:COL1:1#$COL2:One#$;\n"
                + "LOVC RowLOV ID:2;Context:COL1:2#$COL2:Two#$;IsLast:Y;\n"), output());
        currentAction();
        // A TITLE: prefix also names the title. With a current action, the CancelLOV that follows
        // breaks.
        assertEquals("break", assertThrows(LuiException.class, () -> compute("{LOVC:TITLE:Pick;1:One;}")).getMessage());
    }

    @Test
    void question() throws Exception {
        start("ChoiceLOV ID:N;\nCancelLOV\nCancelLOV\n");
        // The buttons are sent as key:label pairs, and the event's ID carries the key of the
        // pressed button.
        assertEquals("N", compute("{Question:Save?;Title:Edit;Y:Yes;N:No;}"));
        assertTrue(output().contains("Question ShowQuestion Question:Save?;Title:Edit;Buttons:Y:Yes#$N:No#$;\n"), output());
        currentAction();
        // A question with one button returns empty rather than breaking, even while an action is
        // current.
        assertEquals("", compute("{Question:Done.;OK:OK;}"));
        assertEquals("break", assertThrows(LuiException.class, () -> compute("{Question:Save?;Y:Yes;N:No;}")).getMessage());
    }

    @Test
    void calendar() throws Exception {
        start("Calendar DateTime:20240131153000;\n");
        // The event's DateTime is digits from year to second, and it is returned in the FORMAT.
        // The DEFAULT goes out as the same digit form, and DateDetail D with TimeDetail M reflect
        // a format with minutes but no seconds.
        assertEquals("31.01.2024 15:30", compute("{Calendar:FIELD:NAME;DATA_TYPE:DATETIME;FORMAT:DD.MM.YYYY HH24:MI;DEFAULT:01.02.2024 10:20}"));
        assertTrue(output().contains("Calendar Calendar FormID:F1;Field:NAME;DateDetail:D;TimeDetail:M;Default:20240201102000;\n"), output());
        // For a CHAR field, the DEFAULT is returned as it is.
        assertEquals("x", compute("{Calendar:FIELD:NAME;DATA_TYPE:CHAR;DEFAULT:x;}"));
    }

    @Test
    void uploadFile() throws Exception {
        start("UploadOk Files:a.txt,b.txt;\nUploadCancel\n");
        // The file names of the event come back joined by commas. The path sent is the TmpDir
        // setting with a trailing slash, and pairs the plug-in does not know go into Params.
        assertEquals("a.txt,b.txt", compute("{UploadFile:Your files;Multiple:N;Kind:doc;}"));
        assertTrue(output().contains("UploadFile UploadFile FormID:F1;Title:Your files;Multiple:N;Path:target/tmp/;Params:Kind:doc#$;\n"), output());
        // UploadCancel gives an empty result.
        assertEquals("", compute("{UploadFile:Your files}"));
    }
}
