/*
 * Tests the report jobs Print and List2XSSF and the file jobs LuiFile, Property2File,
 * File2Property and unZipFile against a scratch directory under target/tmp/i5, which is emptied
 * before every test. Each test starts the application with TmpDir pointed there, runs formulas
 * through the inherited execute or compute, and then checks the files written, the value returned
 * and the output or message codes recorded. The report tests first call goods, which seeds a
 * three-row table and a print stylesheet property and then reopens the application on the list
 * form.
 */
package Standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Print, List2XSSF and the file jobs, in their own temp directory. */
class FilesTest extends AppTest {
    /**
     * This path is passed as TmpDir, so the jobs write here and read resolves names against it.
     * The trailing slash is needed because file names are appended directly.
     */
    static final String TMP = "target/tmp/i5/";

    /**
     * Runs before every test, so no file left by an earlier test can satisfy an assertion.
     */
    @BeforeEach
    void clean() throws Exception {
        // The stream from Files.walk holds the directory open, so try-with-resources closes it.
        if (new File(TMP).exists()) try (var s = Files.walk(Path.of(TMP))) {
            // Reverse order puts each child before its parent, so every directory is already empty
            // when File.delete reaches it. Failed deletes are ignored.
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        // Recreates the directory, along with target/tmp if that is missing.
        new File(TMP).mkdirs();
    }

    /**
     * Reads the whole file as one string. The name is relative to TMP.
     */
    String read(String name) throws Exception {
        return Files.readString(Path.of(TMP + name));
    }

    /** The application on the list form I5_LIST over the table t_i5_goods. */
    void goods(String events) throws Exception {
        // The first start, with no form given, gives the setup SQL below an application to run in.
        start("", "TmpDir=" + TMP);
        execute("{SQL:create table if not exists t_i5_goods (id int, name text, amount numeric, note text)}");
        execute("{SQL:delete from t_i5_goods}");
        // Rows go in out of id order, yet the reports list id 1 first, so the order comes from the
        // form. The amounts 2 + 1.5 + 10.25 give the total 13.75 that the tests expect.
        execute("{SQL:insert into t_i5_goods values (2, 'Pear', 2, 'x'), (1, 'Apple', 1.5, 'y'), (3, 'Plum', 10.25, 'z')}");
        // Deleting before inserting leaves exactly one PRINT_CSS row for TEST, whatever an earlier
        // run left behind.
        execute("{SQL:delete from lui_t_application_property where app_code='TEST' and code='PRINT_CSS'}");
        execute("{SQL:insert into lui_t_application_property(app_code, code, value) values ('TEST', 'PRINT_CSS', '<link href=i5.css>')}");
        start(events, "TmpDir=" + TMP, "StartForm=I5_LIST", "AppDirURL=http://localhost/lui2/i5/");
    }

    @Test
    void printWritesTheListWithTotals() throws Exception {
        goods("");
        // File.delete succeeds only on an empty directory. Removing TmpDir here checks that Print
        // creates the directory itself.
        assertTrue(new File(TMP).delete()); // the TmpDir does not exist yet
        execute("{Print:;TOTALS:Y;}");
        String htm = read("output.htm");
        assertTrue(htm.contains("<link rel=\"shortcut icon\" href=\"http://localhost/lui2/lui.ico\""), htm);
        assertTrue(htm.contains("<link href=i5.css></head>"), htm);
        // Only No, Title and Sum are printed, and the note column's header is checked absent
        // below. Numeric cells carry the classes R W.
        assertTrue(htm.contains("<th>No</th><th>Title</th><th>Sum</th></tr>"
                + "<tr><th>1</th><td class=\"R W\">1</td><td>Apple</td><td class=\"R W\">1.5</td></tr>"
                + "<tr><th>2</th><td class=\"R W\">2</td><td>Pear</td>"), htm);
        // The totals row counts the 3 rows and sums only Sum, 1.5 + 2 + 10.25 = 13.75, with blank
        // cells under id and name.
        assertTrue(htm.contains("<tr><th>Total 3 rows</th><td></td><td></td><td class=\"R W\">13.75</td></tr>"), htm);
        assertFalse(htm.contains("Note"), htm);
        // The result is announced as a PRINT URL message, the TmpDir URL plus output.htm, to open
        // in a tab.
        assertTrue(output().contains("PRINT URL Address:" + app.getTmpDirURL() + "output.htm;Target:Tab;"));
    }

    @Test
    void printProgressGoesOnWhileProgressContinueComes() throws Exception {
        // Six ProgressContinue replies are queued, then Stop.
        goods("ProgressContinue\n".repeat(5) + "ProgressContinue\nStop\n");
        String list = app.getVal("FormID");
        // Opens the progress form for the list, so Print below names the list form by its FormID.
        app.executeForm("I5_PROG", "", list, "");
        String print = "{Print:;TOTALS:Y;FormID:" + list + ";}";
        // compute returns the job's value, which is the URL of the written page.
        assertEquals(app.getTmpDirURL() + "output.htm", compute(print));
        assertTrue(read("output.htm").contains("Total 3 rows"));
        // The indicator ends at 100%, right-aligned in seven characters.
        assertEquals("   100%", compute("{ElementProperty:PROGRESS$INDICATOR.Value}"));
        // The number of pieces minus one is the number of times the callback text occurs in the
        // output.
        assertEquals(5, output().split("CallBack Event EventCode:ProgressContinue;").length - 1);
        // With three rows, progress is shown in thirds: 33, 66 and 100 percent.
        for (String pct : new String[]{"33", "66", "100"})
            assertTrue(output().contains("Element:PROGRESS$INDICATOR;Code:VISUALIZATION;Value:PROGRESS PROC" + pct + ";"), pct);
        // This second run ends on Stop and returns empty instead of a URL. The count rising from
        // five to seven shows it made two more callbacks.
        assertEquals("", compute(print));
        assertEquals(7, output().split("CallBack Event EventCode:ProgressContinue;").length - 1);
    }

    @Test
    void list2xssfWritesTheListWithTotals() throws Exception {
        goods("");
        execute("{List2XSSF:;TOTALS:Y;}");
        assertTrue(output().contains("PRINT URL Address:" + app.getTmpDirURL() + "output.xlsx;Target:Tab;"));
        // Opening from a File and closing it in try-with-resources releases output.xlsx before the
        // descriptor check below.
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(TMP + "output.xlsx"))) {
            Sheet sh = wb.getSheetAt(0);
            // Row 0 is the header. Numeric cells read as doubles, so id 1 shows as 1.0.
            assertEquals("[No, Title, Sum]", cells(sh.getRow(0)));
            assertEquals("[1.0, Apple, 1.5]", cells(sh.getRow(1)));
            // Row 3 is Plum, the third data row, and its Sum cell must hold a number, not text.
            assertEquals("[3.0, Plum, 10.25]", cells(sh.getRow(3)));
            assertEquals(CellType.NUMERIC, sh.getRow(3).getCell(2).getCellType());
            // The count row puts the label and 3 into two separate cells.
            assertEquals("[Total rows:, 3.0]", cells(sh.getRow(4)));
            // The sum 13.75 sits under Sum as a numeric cell, with two empty-string cells before
            // it.
            assertEquals("[, , 13.75]", cells(sh.getRow(5)));
            assertEquals(CellType.NUMERIC, sh.getRow(5).getCell(2).getCellType());
        }
        // a stopped export leaves neither the file nor the workbook's temporary files open
        goods("ProgressContinue\nStop\n");
        String list = app.getVal("FormID");
        app.executeForm("I5_PROG", "", list, "");
        // A stopped export returns empty, the same as the stopped Print.
        assertEquals("", compute("{List2XSSF:;TOTALS:Y;FormID:" + list + ";}"));
        // On Linux, /proc/self/fd lists this JVM's open descriptors, and the canonical path of
        // each one is the file it points at.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = fd.getCanonicalPath();
            // poi-sxssf is the prefix of the temporary files that POI's streaming workbook writes.
            assertFalse(target.endsWith("output.xlsx") || target.contains("poi-sxssf"), target);
        }
    }

    /**
     * Joins a row's physical cells: numeric ones through their double value, all others through
     * getStringCellValue, so only number and text cells are expected.
     */
    static String cells(Row r) {
        java.util.List<String> l = new java.util.ArrayList<>();
        r.forEach(c -> l.add(c.getCellType() == CellType.NUMERIC ? String.valueOf(c.getNumericCellValue()) : c.getStringCellValue()));
        return l.toString();
    }

    @Test
    void reportsStopAtTheRowLimitAndNeedAForm() throws Exception {
        goods("");
        // with no PRINT_CSS of its own, the application gets the common one
        execute("{SQL:delete from lui_t_application_property where app_code='TEST' and code='PRINT_CSS'}");
        // The argument 2 caps the output at two rows, so only rows 1 and 2 of the three goods are
        // printed.
        execute("{Print:2}");
        String htm = read("output.htm");
        // The expected head text is read from the LUI application's own PRINT_CSS row, which
        // applies now that TEST has none.
        assertTrue(htm.contains(compute("{SQL:select value from lui_t_application_property where app_code='LUI' and code='PRINT_CSS'}") + "</head>"), htm);
        assertTrue(htm.contains("<tr><th>2</th>") && !htm.contains("<tr><th>3</th>"), htm);
        // The notice spans 4 columns: the row-number column plus the three data columns.
        assertTrue(htm.contains("<tr class=\"Print_LastRow\"><td colspan=\"4\">...Exceeded the allowed number of output lines!</td></tr>"), htm);
        execute("{List2XSSF:2}");
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(TMP + "output.xlsx"))) {
            // Header in row 0 and data in rows 1 and 2 put the limit notice in row 3.
            assertEquals("[...Exceeded the allowed number of output lines!]", cells(wb.getSheetAt(0).getRow(3)));
        }
        // Both jobs return empty for a FormID that names no open form.
        assertEquals("", compute("{Print:;FormID:NOPE;}"));
        assertEquals("", compute("{List2XSSF:;FormID:NOPE;}"));
    }

    String file(String args) throws Exception {
        return compute("{LuiFile:" + args + "}");
    }

    @Test
    void luiFileLivesAndDies() throws Exception {
        start("", "TmpDir=" + TMP);
        String path = new File(TMP + "a.txt").getAbsolutePath();
        // CreateFile returns the absolute path of the new file in TmpDir.
        assertEquals(path, file("CreateFile;FileName:a.txt;"));
        // OpenFile returns a descriptor that later calls pass as FileDescr. W writes from the
        // start of the file and A appends to it.
        String fd = file("OpenFile;FileName:a.txt;OpenMode:W;");
        file("SaveString;FileDescr:" + fd + ";TextLine:one;");
        file("SaveString;FileDescr:" + fd + ";TextLine:two;");
        assertEquals(path, file("CloseFile;FileDescr:" + fd + ";"));
        fd = file("OpenFile;FileName:a.txt;OpenMode:A;");
        file("SaveString;FileDescr:" + fd + ";TextLine:three;");
        file("CloseFile;FileDescr:" + fd + ";");
        fd = file("OpenFile;FileName:a.txt;OpenMode:R;");
        assertEquals("one", file("ReadString;FileDescr:" + fd + ";"));
        assertEquals("two", file("ReadString;FileDescr:" + fd + ";"));
        assertEquals("three", file("ReadString;FileDescr:" + fd + ";"));
        // Past the last line ReadString gives empty.
        assertEquals("", file("ReadString;FileDescr:" + fd + ";"));
        file("CloseFile;FileDescr:" + fd + ";");
        assertTrue(file("CopyFile;SrcFileName:a.txt;DstFileName:b.txt;").endsWith("b.txt"));
        assertTrue(file("RenameFile;SrcFileName:b.txt;DstFileName:c.txt;").endsWith("c.txt"));
        // CheckFile gives empty for a missing file, and the rename moved b.txt away.
        assertEquals("", file("CheckFile;FileName:b.txt;"));
        // Output:L gives the length: "one\n", "two\n" and "three\n" make 4 + 4 + 6 = 14.
        assertEquals("14", file("CheckFile;FileName:c.txt;Output:L;"));
        assertEquals(new File(TMP + "c.txt").getAbsolutePath(), file("DeleteFile;FileName:c.txt;"));
        assertEquals("", file("CheckFile;FileName:c.txt;"));
        // Option C keeps a copy stamped on the 24-hour clock, then empties the file
        file("CreateFile;FileName:a.txt;Option:C;");
        assertEquals("", read("a.txt"));
        // Only year to hour is compared, the part of the backup name that the test can predict.
        String stamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String[] bak = new File(TMP).list((d, n) -> n.endsWith(".bak"));
        assertTrue(bak[0].startsWith("a.txt." + stamp), bak[0]);
        // The backup holds the old text, while a.txt itself is now empty.
        assertEquals("one\ntwo\nthree\n", read(bak[0]));
        // the whole text at once
        assertEquals(new File(TMP + "d.txt").getAbsolutePath(), file("SaveData;FileName:d.txt;TextLine:{F:NAME}#$!;"));
        assertEquals("World;!", file("ReadData;FileName:d.txt;"));
        // a folder
        String dir = new File(TMP + "f").getAbsolutePath();
        assertEquals(dir, file("CreateDir;DirName:f;"));
        assertEquals(dir, file("CheckDir;DirName:f;"));
        // RenameDir returns the new absolute path, which here is the old one plus 2.
        assertEquals(dir + "2", file("RenameDir;SrcDirName:f;DstDirName:f2;"));
        assertEquals("", file("CheckDir;DirName:f;"));
        assertEquals(dir + "2", file("DeleteDir;DirName:f2;"));
        assertFalse(new File(dir + "2").exists());
        // None of these calls recorded any output.
        assertEquals("", output());
    }

    @Test
    void luiFileReportsWhatItCannotDo() throws Exception {
        start("", "TmpDir=" + TMP);
        // a.txt has to exist so that the Option:N create and save below have a file to refuse.
        file("SaveData;FileName:a.txt;TextLine:x;");
        // Alternating entries: a LuiFile call, then the message code it must leave as the latest
        // message.
        String[] calls = {"CheckFile;FileName:no.txt;Option:N;", "LUI-00117", "ReadData;FileName:no.txt;Option:N;", "LUI-00117",
            "CreateFile;FileName:a.txt;Option:N;", "LUI-00118", "SaveData;FileName:a.txt;Option:N;TextLine:y;", "LUI-00118",
            "CopyFile;SrcFileName:no.txt;DstFileName:b.txt;", "LUI-00131", "RenameFile;SrcFileName:no.txt;DstFileName:b.txt;", "LUI-00122",
            "DeleteFile;FileName:no.txt;Option:N;", "LUI-00123", "OpenFile;FileName:/no/such/dir/x;OpenMode:W;", "LUI-00117",
            "ReadString;FileDescr:nofd;", "LUI-00128", "CheckDir;DirName:no;Option:N;", "LUI-00124",
            "CreateDir;DirName:a.txt;Option:N;", "LUI-00125", "RenameDir;SrcDirName:no;DstDirName:no2;", "LUI-00126",
            "DeleteDir;DirName:no;Option:N;", "LUI-00127", "CheckFile;", "LUI-00128"};
        for (int i = 0; i < calls.length; i += 2) {
            assertEquals("", file(calls[i]), calls[i]);
            // Only the last message is compared, so each failing call must add its own.
            assertEquals(calls[i + 1], app.msgWriter.msgArray.get(app.msgWriter.msgArray.size() - 1).code, calls[i]);
        }
        // The refused create and save left a.txt unchanged.
        assertEquals("x", read("a.txt"));
    }

    @Test
    void propertyToFileAndBack() throws Exception {
        // The application property I5_TEXT holds a newline.
        start("", "TmpDir=" + TMP, "I5_TEXT=one\ntwo");
        // CRLF writes the newline as \r\n, and nothing is appended after the last line.
        execute("{Property2File:I5_TEXT;Filename:p.txt;LineSeparator:CRLF;}");
        assertEquals("one\r\ntwo", read("p.txt"));
        // Mode:A appends NAME's value World with no separator in between.
        execute("{Property2File:NAME.Value;Filename:p.txt;Mode:A;}");
        assertEquals("one\r\ntwoWorld", read("p.txt"));
        execute("{File2Property:p.txt;Property:NAME.Value;}");
        // Reading back turns \r\n into \n.
        assertEquals("one\ntwoWorld", compute("{F:NAME}"));
        // A missing file named by absolute path records LUI-00119.
        execute("{File2Property:" + new File(TMP).getAbsolutePath() + "/no.txt;Property:NAME.Value;}");
        assertTrue(output().contains("MESSAGE LUI-00119: "), output());
    }

    @Test
    void unZipFileExtractsIntoToOrTmpDir() throws Exception {
        start("", "TmpDir=" + TMP);
        // Each entry's text is its own name, so the content shows which entry landed where.
        zip("z.zip", "a.txt", "d/b.txt");
        execute("{unZipFile:" + TMP + "z.zip;TO:" + TMP + "out;}");
        // With TO given, entries go under that directory, and the subdirectory d is created.
        assertEquals("d/b.txt", Files.readString(Path.of(TMP + "out/d/b.txt")));
        // Without TO, the zip unpacks into TmpDir.
        execute("{unZipFile:" + TMP + "z.zip}");
        assertEquals("a.txt", read("a.txt"));
        assertEquals("", output());
        // An entry named ../evil.txt would land in TMP itself if it were joined with out as it
        // stands.
        zip("evil.zip", "../evil.txt");
        execute("{unZipFile:" + TMP + "evil.zip;TO:" + TMP + "out;}");
        assertFalse(new File(TMP + "evil.txt").exists());
        execute("{unZipFile:" + TMP + "none.zip}");
        // Exactly two LUI-00113 messages are recorded, one for evil.zip and one for the missing
        // none.zip, since the output was empty before them.
        assertEquals(2, output().split("MESSAGE LUI-00113: ").length - 1, output());
    }

    /** A zip of entries whose text is their own name. */
    void zip(String name, String... entries) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(TMP + name))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // Entry names are ASCII, so the platform charset of getBytes does not change the
                // text.
                z.write(e.getBytes());
            }
        }
    }
}
