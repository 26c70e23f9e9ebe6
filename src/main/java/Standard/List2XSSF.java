/*
 * Exports the result of a form's main query to a streaming Excel workbook and returns a
 * temp-directory URL for it; execute turns that URL into a client command that opens it in a tab.
 * compute opens a cursor on the form's connection and writes one header row of the shown columns.
 * It then writes one sheet row per fetched record and optional total rows, sizes the columns, and
 * writes the file. Columns left out of the header are marked by clearing their alias in the shared
 * column list, and later loops check that alias, so data and total cells line up under their
 * headers. While it runs, compute calls progress, which updates an indicator on the current form
 * and reads client events; a cancel makes compute return "". setContext must run first, since
 * every method reaches the application through the app field.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import luiserver.LuiAppConn;
import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiClEvent;
import luiserver.LuiPlugin;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Plugin that exports the rows of a form's main query into an .xlsx file in the application temp
 * directory. compute returns the file URL, or "" when there is no form, the user cancels or the
 * file cannot be written.
 */
public class List2XSSF implements LuiPlugin {
    /**
     * Non-breaking space, stripped together with ordinary whitespace before a value is tested or
     * parsed as a number, so a grouped figure written with it, such as "1 234.5", still becomes
     * 1234.5.
     */
    String nbsp = "\u00a0";
    /**
     * Application context set by setContext; forms, connections, the temp directory, language,
     * message writer and the client command and event streams are all reached through it.
     */
    LuiApplication app;
    /**
     * Full path of the export file, kept in a field so the catch blocks can name it in the error
     * message.
     */
    String filename;
    /**
     * The stream and workbook are fields reset at the start of each compute, so the catch and
     * finally blocks can release whatever was opened before a failure.
     */
    FileOutputStream filew = null;
    SXSSFWorkbook workbook =  null;
    
    @Override
    public void setContext( LuiApplication pContext ) {
        app = pContext;
    }

    @Override
    public String compute(String params, LuiAppProp prop) throws 
                                                          LuiException, 
                                                          SQLException {
        boolean needTot = false;
        HashMap<String, String> tot = null;
        int realCol = 1;
        int totalRows = 0;
        int tot4Ind = 0;
        filew = null;
        workbook =  null;
        // The parameter string is parsed with a "Print:" prefix; the element "Print" gives the row
        // limit, "TOTALS" set to Y asks for totals, and "FormID" can name another form.
        LuiCollection_2 cs = new LuiCollection_2("Print:"+params);
        String maxRowsS = cs.Get_Element("Print");
        String needTotS = cs.Get_Element("TOTALS");
        // Row limit, 1000 when no value is given; it also serves as the progress denominator
        // unless the totals query reports a smaller count.
        int maxRows = Integer.valueOf(LuiString.NVL(maxRowsS,"1000"));
        totalRows = maxRows;
        tot4Ind = maxRows;
        // A FormID parameter overrides the application's current form; without a form known to the
        // application nothing is exported and "" is returned.
        String formId = app.getVal("FormID");
        if (LuiString.is_not_null(cs.Get_Element("FormID")))
            formId = cs.Get_Element("FormID");
        if ( LuiString.is_null(formId) )
           return "";
        if (!app.forms.containsKey(formId))
           return "";
        LuiAppForm frm = 
            app.forms.get( formId );
        // The name is fixed, so each export into the same temp directory replaces the previous
        // output.xlsx.
        filename = app.getTmpDir()+"output.xlsx";
        LuiDbConn conn = null;
        workbook = null;
        frmInd = null;
        elInd = null;
        elIndOK = null;
        // The progress indicator is looked up on the application's current form, not on a form
        // named by the FormID parameter; if that form has no PROGRESS$INDICATOR element, frmInd is
        // set back to null and progress only returns true.
        formId = app.getVal("FormID");
        if (app.forms.containsKey(formId)) {
            frmInd = app.forms.get( formId );
            if (frmInd.elements.containsKey("PROGRESS$INDICATOR")) {
                elInd = frmInd.elements.get( "PROGRESS$INDICATOR" );
                if (frmInd.elements.containsKey("OK"))
                    elIndOK = frmInd.elements.get( "OK" );
            } else
                frmInd = null;
        }
            try {
                filew = new FileOutputStream(new File(filename));
                // SXSSFWorkbook keeps only a window of recent rows in memory and writes older ones
                // to temporary files, so a large result does not have to fit in memory.
                workbook = new SXSSFWorkbook(SXSSFWorkbook.DEFAULT_WINDOW_SIZE);
                // createSafeSheetName turns the form's HEADER into a valid sheet name by replacing
                // forbidden characters and limiting its length.
                SXSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(frm.getProperty("HEADER")));
                // Freezes the first row, so the header stays visible while scrolling.
                sheet.createFreezePane(0, 1);

            String queryText = frm.getVal("MainQuery");

            // Without a main query, or without a matching user connection, the workbook is still
            // written with an empty sheet and its URL returned.
            if (LuiString.is_not_null(queryText))
               {
                String acc = frm.getProperty("Connection");
                if (LuiString.is_not_null(acc))
                   if (app.userDbConnections.containsKey(acc))
                      {
                       LuiAppConn ac = app.userDbConnections.get( acc );
                       conn = null;
                       Integer cursor = null;
                       // Session mode 'C' takes a pooled connection for this export, opened with
                       // the current locale, language, application code, session and user, and the
                       // finally block returns it to the pool; otherwise the session's own
                       // connection is used.
                       if (ac.getSessionMode()=='C') {
                           conn = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code,
                                                      app.code, app.getLuiSessionID(), app.getAppUser());
                       } else {
                           conn = ac.currentConnection;                       
                       }
                       int rowNum = 0;
                       try {
                           cursor = conn.CursorOpen(queryText);
                           int cols = conn.CursorGetCols(cursor);
                           // colList supplies each result column's alias, which is matched against
                           // form element codes; the loop below edits these aliases in place.
                           ArrayList<ColInfo> colList = conn.CursorGetColsInfo( cursor );
                           SXSSFRow row = sheet.createRow(rowNum);

                           // Header cell style
                           CellStyle headerColumnStyle = workbook.createCellStyle();
                           Font headerColumnFont =  workbook.createFont();
                           headerColumnFont = workbook.createFont();
                           headerColumnFont.setBold(true);
                           headerColumnFont.setFontHeightInPoints((short) 12);
                           headerColumnFont.setColor(IndexedColors.BLACK.index);
                           headerColumnStyle.setFont(headerColumnFont);
                           headerColumnStyle.setAlignment(HorizontalAlignment.CENTER);
                           headerColumnStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                           headerColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                           // A column gets a header cell only when its alias matches a form
                           // element whose width is not "0" and whose VISIBLE and Read are both Y;
                           // other matched columns have their alias cleared, which later loops
                           // treat as skip. Columns with no matching element keep their alias but
                           // drop out through the containsKey checks. realCol starts at 1, so
                           // header cells fill columns 0, 1, 2 and onward with no gaps.
                           for ( int i = 0; i < colList.size(); i++ ) {
                               String colCode = colList.get(i).alias;
                               if (frm.elements.containsKey(colCode)) {
                                    LuiAppElement el = frm.elements.get( colCode );
                                    // A width saved in the user's visual preferences wins over the
                                    // element's WIDTH property.
                                    String colWidth = frm.getVisualPref(colCode,"ColWidth","");
                                    if (LuiString.is_null(colWidth)) {colWidth = el.getProperty("WIDTH");};
                                    if (colWidth.equals("0")) {
                                                colList.get(i).alias = "";
                                    } else {
                                        if (el.getProperty("VISIBLE").equals("Y")) { 
                                            if (el.getProperty("Read").equals("Y")) {
                                                SXSSFCell cell = row.createCell( realCol-1 );
                                                cell.setCellValue( el.getProperty( "CAPTION" ) );
                                                cell.setCellStyle(headerColumnStyle);
                                                realCol++;
                                                // needTot is set by any shown column that has a
                                                // TOTAL expression.
                                                if (LuiString.is_not_null(el.getProperty( "TOTAL" )))
                                                    needTot=true;
                                            } else {
                                                colList.get(i).alias = "";
                                            }
                                        } else {
                                            colList.get(i).alias = "";
                                        }                                        
                                    };
                               };
                           };
                           // Data cell styles by alignment
                           CellStyle cellStyleL = workbook.createCellStyle();
                           // Three styles are created once and shared by all data cells, because
                           // each createCellStyle call adds another style to the workbook.
                           cellStyleL.setAlignment(HorizontalAlignment.LEFT);
                           CellStyle cellStyleR = workbook.createCellStyle();
                           cellStyleR.setAlignment(HorizontalAlignment.RIGHT);
                           CellStyle cellStyleC = workbook.createCellStyle();
                           cellStyleC.setAlignment(HorizontalAlignment.CENTER);
                           // Count rows and compute totals
                           if (needTotS.equals("Y"))
                           {
                           if (app.NLS.currentLang.code.equals("RUS")) {
                                   if (!progress("Подсчёт количества...",""))
                                        return "";
                           } else {
                                   if (!progress("Calculating totals...","")) 
                                        return "";
                           };
                           // Builds one aggregate select over the form's query: count(*) under the
                           // alias row$cnt plus each shown column's TOTAL expression under its
                           // element code. For example, a TOTAL of sum(amt) with FORMAT 999990.00
                           // on element AMT adds to_char(sum(amt),'999990.00') "AMT", and the
                           // form's where clause is appended after the q$total alias.
                           queryText = "count(*) \"row$cnt\"";
                           for ( int i = 0; i < cols; i++ ) {
                               if (LuiString.is_not_null(colList.get(i).alias)) {
                                       String colCode = colList.get(i).alias;
                                       if (frm.elements.containsKey(colCode)) {
                                            LuiAppElement el = frm.elements.get( colCode );
                                            String totalExpr = el.getProperty( "TOTAL" );
                                            if (LuiString.is_not_null(totalExpr)) {
                                                String format = el.getProperty( "FORMAT" );
                                                if (LuiString.is_not_null(format)) {
                                                    totalExpr = "to_char("+totalExpr+",'"+format+"')";
                                                }
                                                queryText = queryText + ", "+totalExpr + " \"" + el.getCode() + "\" \n";
                                            }
                                       }
                               }
                           }
                           if (LuiString.is_not_null(queryText)) {
                                   queryText = "select /*Total Row*/\n"+queryText+
                                               " from (\n" + frm.makeMainQuery() + "\n)q$total ";
                                           queryText = queryText+frm.addWhere(conn);
                           }
                           // tot maps each alias of the first result row to its value; row$cnt
                           // gives the real row count, and the progress denominator is capped by
                           // the limit, so 5000 rows with a limit of 1000 are shown as progress
                           // over 1000.
                           tot = conn.getSelectFirstRowValMap( queryText );
                           totalRows = Integer.valueOf(tot.get("row$cnt"));
                           tot4Ind = totalRows;
                           if (tot4Ind>maxRows) tot4Ind=maxRows;
                           };
                           // Progress update step in percent
                           int delta = 1;
                           // Coarser steps for small results keep client round trips few: 150 rows
                           // report every 20%, 500 every 10%, 5000 every 5%, 30000 every 2%, and
                           // from 50000 on every 1%.
                           if ( tot4Ind < 200 )
                                   delta = 20;
                           else if ( tot4Ind < 1000 )
                                   delta = 10;
                           else if ( tot4Ind < 20000 )
                                   delta = 5;
                           else if ( tot4Ind < 50000 )
                                   delta = 2;
                           // oldPct holds the last reported percentage, and a new report goes out
                           // only when the percentage has grown by at least delta since then.
                           // Example: with 500 rows and delta 10, row 51 gives (50*100)/500 = 10
                           // and is the first one reported.
                           int oldPct = 0;
                           int newPct = 0;
                           while( conn.CursorNextRow( cursor ) ) {
                               rowNum++;
                               // Starts width tracking while the header and first rows are still
                               // inside the streaming window, so their widths are recorded when
                               // those rows are flushed to disk; the later call covers results
                               // that never reach row 98.
                               if (rowNum==98)
                                    sheet.trackAllColumnsForAutoSizing();
                               newPct = Math.min(100, ( (rowNum-1)*100 )/tot4Ind); // rows past the limit stay at 100%
                               if ((newPct-oldPct)>=delta) {
                                 oldPct=newPct;
                                 // A false return from progress means the user stopped the export:
                                 // compute returns "" at once, and the finally blocks close the
                                 // cursor, release the connection, dispose the workbook and close
                                 // the stream.
                                 if (!progress(String.valueOf(rowNum)+"/"+String.valueOf(tot4Ind),String.valueOf(newPct)))
                                         return "";
                               }
                               // Sheet row numbers follow the cursor's row count, with row 0
                               // holding the header.
                               row = sheet.createRow( rowNum );
                               // Past the limit, the record's values are not read; the sheet row
                               // gets only the styled warning in its first cell, and the cursor
                               // keeps advancing to its end.
                               if ( rowNum <= maxRows ) {
                                   ArrayList<String> srow = conn.CursorGetRow( cursor );
                                   // icn counts only the columns that received a header cell, so
                                   // each value lands under its own header.
                                   int icn = 0; String dv="";
                                   for ( int i = 0; i < cols; i++) {
                                       String colCode = colList.get(i).alias;
                                       if (frm.elements.containsKey(colCode)) {
                                           if (LuiString.is_not_null(colList.get(i).alias)) {
                                           // A null becomes an empty cell; text over Excel's
                                           // 32767-character cell limit is cut to its first 32000
                                           // characters.
                                           if (srow.get(i)==null)
                                                   dv = "";
                                           else
                                               if (srow.get(i).length()>32767)
                                                   dv = srow.get(i).substring(0,32000);
                                               else
                                                   dv = srow.get(i);
                                               SXSSFCell cell = row.createCell( icn );icn++;
                                               LuiAppElement el = frm.elements.get( colCode );
                                               // Alignment comes from the element's ALIGNMENT
                                               // property; any other value is left-aligned.
                                               switch (el.getProperty("ALIGNMENT")) {
                                                   case "LEFT":
                                                       cell.setCellStyle(cellStyleL);break;
                                                   case "CENTER":
                                                       cell.setCellStyle(cellStyleC);break;
                                                   case "RIGHT":
                                                       cell.setCellStyle(cellStyleR);break;
                                                   default: cell.setCellStyle(cellStyleL);
                                               }
                                               if (LuiString.is_null(dv)) {
                                                        cell.setCellValue("");
                                               } else {
                                                 // DATA_TYPE is only the starting choice: DATETIME
                                                 // values are written as the text that arrived, and
                                                 // any value whose whitespace-stripped form parses as
                                                 // a Double is stored as a numeric cell, so "12 500"
                                                 // becomes 12500.0.
                                                 String dt = el.getProperty("DATA_TYPE");
                                                   // NUMBER DATETIME VARCHAR()
                                                   // any value that parses as a number is written as NUMBER
                                                   try {
                                                           String dvn = dv.replaceAll("\\s+","");
                                                           dvn = dvn.replaceAll(nbsp,"");
                                                       Double.valueOf(dvn);
                                                       dt = "NUMBER";
                                                   } catch (Exception e) {}
                                               switch (dt) {
                                                                case "DATETIME": cell.setCellValue(dv);break;
                                                                case "NUMBER": 
                                                        dv = dv.replaceAll("\\s+","");
                                                        dv = dv.replaceAll(nbsp,"");
                                                                        cell.setCellType(CellType.NUMERIC);
                                                                        cell.setCellValue(Double.valueOf(dv));
                                                                        break;
                                                                default: cell.setCellValue(dv);
                                                                };
                                               };
                                       };
                                       };
                                   }
                               } else {
                                        // Each cursor row past the limit produces its own warning
                                        // row like this one.
                                        SXSSFCell cell = row.createCell(0);
                                        cell.setCellStyle(headerColumnStyle);
                                        if (app.NLS.currentLang.code.equals("RUS"))  
                                            cell.setCellValue("...Превышено разрешённое количество выводимых строк!");
                                            else cell.setCellValue("...Exceeded the allowed number of output lines!");
                               }
                           };
                           // Sends the final 100% update; a cancel answered here still leaves the
                           // file unwritten.
                           if (!progress("","100"))
                                   return "";
                           // The totals section adds a row with the label and totalRows as a
                           // number, then a row of column totals aligned with the header columns,
                           // using grey-filled styles that match the header fill.
                           if (needTotS.equals("Y"))
                                   { rowNum++;
                                   row = sheet.createRow( rowNum );
                                   SXSSFCell cell = row.createCell(0);
                                    cell.setCellStyle(headerColumnStyle);
                                    if (app.NLS.currentLang.code.equals("RUS")) 
                                        cell.setCellValue("Всего строк:");
                                    else cell.setCellValue("Total rows:");
                                    cell = row.createCell(1);
                                    cell.setCellStyle(headerColumnStyle);
                                           cell.setCellType(CellType.NUMERIC);
                                           cell.setCellValue(totalRows);
                                    // The row-count cell becomes the sheet's active cell, so the
                                    // file opens with that cell selected.
                                    cell.setAsActiveCell();
                                       CellStyle totStyleL = workbook.createCellStyle();
                                       totStyleL.setAlignment(HorizontalAlignment.LEFT);
                                       CellStyle totStyleR = workbook.createCellStyle();
                                       totStyleR.setAlignment(HorizontalAlignment.RIGHT);
                                       CellStyle totStyleC = workbook.createCellStyle();
                                       totStyleC.setAlignment(HorizontalAlignment.CENTER);
                                       totStyleL.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                                       totStyleC.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                                       totStyleR.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                                       totStyleL.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                       totStyleC.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                       totStyleR.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                       rowNum++;
                                       row = sheet.createRow( rowNum );
                               // Uses the same column filter and counter as the data rows; shown
                               // columns without a TOTAL get an empty grey cell, so the fill runs
                               // across the whole row.
                               int icn = 0;
                               for ( int i = 0; i < cols; i++ ) {
                                   if (LuiString.is_not_null(colList.get(i).alias)) {
                                           String colCode = colList.get(i).alias;
                                           if (frm.elements.containsKey(colCode)) {
                                           LuiAppElement el = frm.elements.get( colCode );
                                           cell = row.createCell( icn );icn++;
                                           String totalExpr = el.getProperty( "TOTAL" );
                                           // Totals are read by element code, which the totals
                                           // query used as the alias for each expression and which
                                           // equals the column alias.
                                           String dv = tot.get(colCode);
                                           if (LuiString.is_not_null(totalExpr)) {
                                                   switch (el.getProperty("ALIGNMENT")) {
                                                               case "LEFT":
                                                                       cell.setCellStyle(totStyleL);break;
                                                               case "CENTER":
                                                                       cell.setCellStyle(totStyleC);break;
                                                               case "RIGHT":
                                                                       cell.setCellStyle(totStyleR);break;
                                                               default: cell.setCellStyle(totStyleL);
                                                   }
                                               if (LuiString.is_null(dv)) {
                                                        cell.setCellValue("");
                                               } else {
                                                 // Total values go through the same number detection
                                                 // as data cells, so a to_char result such as "
                                                 // 1234.50" is stored as the number 1234.5.
                                                 String dt = el.getProperty("DATA_TYPE");
                                                   // NUMBER DATETIME VARCHAR()
                                                   try {
                                                           String dvn = dv.replaceAll("\\s+","");
                                                           dvn = dvn.replaceAll(nbsp,"");
                                                       Double.valueOf(dvn);
                                                       dt = "NUMBER";
                                                   } catch (Exception e) {}
                                               switch (dt) {
                                                                case "DATETIME": cell.setCellValue(dv);break;
                                                                case "NUMBER":
                                                        dv = dv.replaceAll("\\s+","");
                                                        dv = dv.replaceAll(nbsp,"");
                                                           cell.setCellType(CellType.NUMERIC);
                                                                        cell.setCellValue(Double.valueOf(dv));
                                                                        break;
                                                                default: cell.setCellValue(tot.get(colCode));
                                                                };
                                               };
                                           } else {
                                                   cell.setCellStyle(totStyleL);
                                                   cell.setCellValue("");
                                           };
                                           };
                                   };
                               };
                               }
                               // Autosizes the exported columns from index 0 upward, after
                               // tracking all columns; an exception from autoSizeColumn is
                               // ignored.
                               int icn = 0;
                               sheet.trackAllColumnsForAutoSizing();
                               for (int i = 0; i < cols; i++) {
                                   if (LuiString.is_not_null(colList.get(i).alias)) {
                                   String colCode = colList.get(i).alias;
                                   if (frm.elements.containsKey(colCode)) {
                                           try {
                                           sheet.autoSizeColumn(icn);
                                           icn++;
                                           } catch (Exception  e) {}
                                   };
                                   };
                               };
                           } finally {
                               {if (conn!=null)
                                { if (conn.CursorisOpen(cursor)) {
                                        conn.CursorClose(cursor);
                                }
                                // Only pooled connections are handed back; the session's own
                                // connection stays open for the session.
                                if (ac.getSessionMode()=='C') {
                                            ac.connPool.SetFree(conn);
                                }
                               }
                            }
                        }
            };
               };

            // write, then close and dispose (which removes the streaming temp files), then
            // flushing and closing the stream produce the finished file; the URL is returned only
            // after these steps succeed.
            workbook.write(filew);
            workbook.close();
            workbook.dispose();
            filew.flush();
            filew.close();

            } 
            catch ( FileNotFoundException ex ) {
                 if (filew!=null) {
                    if (workbook!=null) {
                        try {
                            workbook.close();
                            workbook.dispose();
                        } catch (Exception e) {};
                    }
                    try {
                        filew.flush();
                        filew.close();
                        filew = null;
                    } catch (Exception e) {};
                 };
                 // Write failures are reported as LUI-00097 with the file name, and no URL is
                 // returned.
                 app.msgWriter.write("LUI-00097", new String[]{filename, ex.getMessage()});
                 return "";
            } 
            catch ( IOException ex ) {
                 // The workbook is released before the stream it writes to is closed.
                 if (workbook!=null) {
                    try {
                        workbook.close();
                        workbook.dispose();
                    } catch (Exception e) {};
                 }
                 if (filew!=null) {
                    try {
                        filew.flush();
                        filew.close();
                        filew = null;
                    } catch (Exception e) {};
                 };
                 app.msgWriter.write("LUI-00097", new String[]{filename, ex.getMessage()});
                 return "";
            }
            finally {
                 // A stop or an SQL error leaves the export unwritten: the workbook's temporary
                 // files are removed and the file closed here too.
                 if (workbook!=null) workbook.dispose();
                 if (filew!=null) try {filew.close();} catch (IOException e) {};
            }

        // The URL pairs the temp directory's URL with the same fixed file name written above.
        return app.getTmpDirURL()+"output.xlsx";
    }

    @Override
    public void execute(String params, LuiAppProp prop) throws 
                                                        LuiException, 
                                                        SQLException {
           // The check is on the application's current form only, so a FormID parameter alone does
           // not start an export when there is no valid current form.
           String formId = app.getVal("FormID");
           if ( LuiString.is_null(formId) )
              return;
           if ( !app.forms.containsKey(formId))
               return;           
           String adr = compute(params,prop);
           // An empty result (no form, a cancel or a write failure) sends nothing to the client;
           // otherwise a PRINT group with a URL command asks the client to open the file in a tab.
           if (LuiString.is_not_null(adr)) {
                LuiClCommandGroup XMLcg = app.commandWriter.addGroup( "PRINT" );
                LuiClCommand XMLcmd = XMLcg.addCommand( "URL" );
                XMLcmd.addScaPar( "Address", adr );
                XMLcmd.addScaPar( "Target", "Tab" );
           };
         }

    @Override
    public void findDependency(String params, LuiAppProp prop) throws 
                                                              LuiException, 
                                                              SQLException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * Progress state: the indicator's form and element, the OK element made inactive during the
     * export, and the last callback group and command; compute fills the first three before its
     * first progress call.
     */
    LuiAppForm frmInd = null;
    LuiAppElement elInd = null;
    LuiAppElement elIndOK = null;
    LuiClCommandGroup XMLcg = null;
    LuiClCommand XMLcmd = null;
    
    /**
     * Shows text and percent on the indicator, sends the changes with a ProgressContinue callback,
     * then reads the client's events. Returns true when there is no indicator or when every event
     * read is ProgressContinue.
     */
    private boolean progress(String text, String percent) throws LuiException, SQLException  {
            boolean retVal = true;
            if (elInd!=null) {

                // While progress runs, the indicator is shown and OK is set inactive.
                elInd.setProperty("VISIBLE", "1");
                if (elIndOK!=null) 
                    elIndOK.setProperty("ACTIVE", "N");
            if (LuiString.is_not_null(text)) {
                    elInd.setProperty("HELPER_TEXT", "   "+text);
            } else
                    elInd.setProperty("HELPER_TEXT", "");
            if (LuiString.is_not_null(percent)) {
                    // The percentage goes into VISUALIZATION as "PROGRESS PROC" plus the number
                    // and into the shown value, for example "PROGRESS PROC40" and "   40%"; an
                    // empty percent clears both.
                    elInd.setProperty("VISUALIZATION", "PROGRESS PROC"+percent);
                    elInd.setProperty("Value", "   "+percent+"%");
            } else {
                    elInd.setProperty("VISUALIZATION", "");
                    elInd.setProperty("Value", "");
            }
            // Marks the four properties, Show included, as changed before the form's changes are
            // taken and the command stream is flushed.
            elInd.properties.get( "Value" ).setChangeFlag();
            elInd.properties.get( "HELPER_TEXT" ).setChangeFlag();
            elInd.properties.get( "VISUALIZATION" ).setChangeFlag();
            elInd.properties.get( "Show" ).setChangeFlag();
            frmInd.changes();
                    // The callback asks the client for a ProgressContinue event; flush sends it
                    // with the indicator changes, and readEvents then collects the client's
                    // answer, which lets the user send a different event to stop the export.
                    XMLcg = app.commandWriter.addGroup( "CallBack" );
                    XMLcmd = XMLcg.addCommand( "Event" );
                    XMLcmd.addScaPar( "EventCode", "ProgressContinue" );
                    XMLcmd.addScaPar( "MS", "0" );
                    app.commandWriter.flush();
            app.eventReader.readEvents();
            LuiClEvent ev;
            // any event other than ProgressContinue cancels the export, wherever it comes in the
            // batch
            while ((ev = app.eventReader.getEvent())!=null) {
                switch (ev.name) {
                    case "ProgressContinue": break;
                    default: retVal = false;
                }
            };
        };
        return retVal;
    };    
}
