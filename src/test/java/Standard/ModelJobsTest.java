/*
 * Checks the jobs that read and change forms, elements and properties. The application starts
 * either on form F1, whose field GREETING follows its field NAME (World), or on the list form
 * I2_LIST with elements A, B, C and GRP. Most tests read a value with compute, change something
 * with execute, and read again to see the effect. The last test checks that unknown forms,
 * elements and properties give empty text and that setting them changes nothing.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import luiserver.LuiAppProp;
import org.junit.jupiter.api.Test;

/** The jobs that read and change forms, elements and their properties. */
class ModelJobsTest extends AppTest {
    @Test
    void fReadsAndSetsAFieldOfAFormById() throws Exception {
        start("");
        assertEquals("World", compute("{F:NAME}"));
        // F1.NAME names the form by its ID, while a bare NAME refers to the current form.
        execute("{F:F1.NAME=Bob}");
        assertEquals("Bob", compute("{F:NAME}"));
    }

    @Test
    void elementPropertyReadsAndSetsAndDependentsFollow() throws Exception {
        start("");
        assertEquals("CHAR", compute("{ElementProperty:F1.NAME.DATA_TYPE}"));
        execute("{ElementProperty:NAME.Value=Eve}");
        // GREETING is recomputed from NAME, so setting Eve changes it too.
        assertEquals("Hello, Eve!", compute("{ElementProperty:GREETING.Value}"));
    }

    @Test
    void formPropertyReadsAndSets() throws Exception {
        start("");
        assertEquals("BLANK", compute("{FormProperty:TYPE}"));
        execute("{FormProperty:F1.Title=Hi}");
        assertEquals("Hi", compute("{FormProperty:F1.Title}"));
    }

    @Test
    void propertyReadsUpTheParentChainAndSetsWhereFound() throws Exception {
        start("", "StartForm=I2_LIST");
        assertEquals("blue", compute("{ElementProperty:A.Shade}"));
        // The Shade property object is the context that the parser call below resolves Property
        // against.
        LuiAppProp shade = app.forms.get("F1").elements.get("A").properties.get("Shade");
        // A has no Color of its own, so the set lands on GRP. A's Shade then reads green, while
        // the form's own Color stays red.
        app.parser.execute("{Property:Color=green}", shade);
        assertEquals("green", compute("{ElementProperty:GRP.Color}"));
        assertEquals("green", compute("{ElementProperty:A.Shade}"));
        assertEquals("red", compute("{FormProperty:Color}"));
        // the form file sets no Parent: the chain goes on from the form to the application
        start("", "StartForm=I2_LIST", "AppTitle=Items app");
        // No element or form here has AppTitle, so the lookup goes on to the application and finds
        // the value given at start.
        assertEquals("Items app", app.parser.compute("{Property:AppTitle}", app.forms.get("F1").elements.get("A").properties.get("Shade")));
    }

    @Test
    void formCounterCountsFromZero() throws Exception {
        start("");
        // Each call returns the counter and then increments it: 0, then 1, leaving 2 in the form
        // property Counter_X.
        assertEquals("0 1", compute("{FormCounter:X} {FormCounter:X}"));
        assertEquals("2", compute("{FormProperty:Counter_X}"));
    }

    @Test
    void qcAndSeriesGiveTheirProperties() throws Exception {
        start("", "StartForm=I2_LIST");
        // The QC Total text follows A, changing from n=1 to n=5 once A is set to 5.
        assertEquals("n=1", compute("{QC:Total}"));
        execute("{F:A=5}");
        assertEquals("n=5", compute("{QC:Total}"));
        assertEquals("1,2,3", compute("{Series:A}"));
    }

    @Test
    void elementValues2JSONArrayListsTheValuedElements() throws Exception {
        start("");
        // Only NAME and GREETING appear, in seq order, and every attribute is a string that is
        // empty when unset.
        assertEquals("[{\"code\":\"NAME\",\"name\":\"Name\",\"value\":\"World\",\"type\":\"FIELD\",\"datatype\":\"CHAR\","
                + "\"visible\":\"\",\"seq\":\"1\",\"format\":\"\",\"pk\":\"\"},{\"code\":\"GREETING\",\"name\":\"Greeting\","
                + "\"value\":\"Hello, World!\",\"type\":\"FIELD\",\"datatype\":\"CHAR\",\"visible\":\"\",\"seq\":\"2\","
                + "\"format\":\"\",\"pk\":\"\"}]", compute("{ElementValues2JSONArray:F1}"));
    }

    @Test
    void orderBy2JSONArrayDescribesTheSortedItems() throws Exception {
        start("", "StartForm=I2_LIST");
        // Lists the sorted items in sort order: A descending (sort -01), then B ascending, both
        // with nulls last.
        assertEquals("[{\"code\":\"A\",\"name\":\"Alpha\",\"seq\":\"2\",\"sort\":\"-01\",\"ad\":\"desc\",\"sort_nulls\":\"last\"},"
                + "{\"code\":\"B\",\"name\":\"Beta\",\"seq\":\"3\",\"sort\":\"2\",\"ad\":\"asc\",\"sort_nulls\":\"last\"}]",
                compute("{OrderBy2JSONArray:}"));
        // MODE:NOT_SORT lists the items outside the ordering instead, here only C, with its sort
        // fields empty.
        assertEquals("[{\"code\":\"C\",\"name\":\"Gamma\",\"seq\":\"4\",\"sort\":\"\",\"ad\":\"\",\"sort_nulls\":\"\"}]",
                compute("{OrderBy2JSONArray:F1;MODE:NOT_SORT}"));
    }

    @Test
    void clearSortEmptiesTheListsOrder() throws Exception {
        start("", "StartForm=I2_LIST");
        assertTrue(app.forms.get("F1").getVal("MainQuery").endsWith(" order by \"A\" desc nulls last,\"B\" nulls last"));
        execute("{ClearSort:F1}");
        // ClearSort removes the order by and leaves only the main query wrapped as q$main.
        assertEquals("select * from (select 1 as \"A\")q$main", app.forms.get("F1").getVal("MainQuery"));
        assertEquals("[]", compute("{OrderBy2JSONArray:}"));
    }

    @Test
    void forEachItemComputesTheTextForEveryItem() throws Exception {
        start("", "StartForm=I2_LIST");
        // The text in parentheses is the separator. The rest is computed once per item, with
        // IterateProperty reading the current item.
        assertEquals("[1]|[2]|[3]", compute("{ForEachItem:(|)[{IterateProperty:Value}]}"));
    }

    @Test
    void parseComputesAMaskedFormula() throws Exception {
        start("");
        // #( and #) are masked braces, so the inner F:NAME is computed only by Parse itself.
        assertEquals("Hi World", compute("{Parse:Hi #(F:NAME#)}"));
    }

    @Test
    void html2PlainGivesTheFieldsText() throws Exception {
        start("");
        execute("{F:NAME=<b>A &amp; B</b>}");
        // Tags are dropped and &amp; is decoded to &.
        assertEquals("A & B", compute("{HTML2PLAIN:NAME}"));
    }

    @Test
    void duplicateOpensTheFormAgainWithItsValues() throws Exception {
        start("");
        execute("{F:NAME=Alice}");
        execute("{Duplicate:}");
        // The copy opens as F2 and becomes the current form.
        assertEquals("F2", app.getVal("FormID"));
        assertEquals("Alice", compute("{F:F2.NAME}"));
    }

    @Test
    void formReturnsWhatTheCalledFormsAutoActionSets() throws Exception {
        start("");
        assertEquals("got x", compute("{Form:I2_CHILD;P:x}"));
        // #$ is a masked semicolon, so the called form receives a;b.
        assertEquals("got a;b", compute("{Form:I2_CHILD;P:a#$b}"));
        assertEquals("F1", app.forms.get("F2").getVal("CallerFormID"));
    }

    @Test
    void formFullPathNamesTheCallers() throws Exception {
        start("");
        execute("{Form:I2_CHILD}");
        // The path joins the caller MAIN and the called I2_CHILD.
        assertEquals("MAIN/I2_CHILD", compute("{FormFullPath:}"));
    }

    @Test
    void unknownFormsElementsAndPropertiesGiveNothing() throws Exception {
        start("", "StartForm=I2_LIST");
        assertEquals("", compute("{Form:I2_NONE}"));
        // An unknown form records LUI-00004 with its name.
        assertTrue(output().contains("MESSAGE LUI-00004: I2_NONE"));
        assertEquals("||", compute("{F:NONE}|{ElementProperty:NONE.Value}|{HTML2PLAIN:NONE}"));
        assertEquals("||", compute("{Series:B}|{QC:None}|{Property:None}"));
        assertEquals("|", compute("{ElementValues2JSONArray:F9}|{OrderBy2JSONArray:F9}"));
        execute("{F:NONE=1}");
        execute("{ClearSort:F9}");
        execute("{Property:None=1}");
        // The failed ClearSort on F9 left F1's order by in place, and setting None did not create
        // the property.
        assertTrue(app.forms.get("F1").getVal("MainQuery").contains("order by"));
        assertEquals(null, app.forms.get("F1").properties.get("None"));
    }
}
