/*
 * Builds an HTML report of a form's main query in the application's temporary directory and
 * returns its URL; execute then tells the client to open that URL in a new tab. compute writes the
 * head (favicon, title, CSS from the metadata connection), then a table with a row-number column
 * and one column per visible, readable form element. If the TOTALS parameter is Y, it also adds a
 * final totals row from a count-and-aggregate query. Rows are streamed from a cursor up to a row
 * limit. The fields filew, filename and the indicator references are set by compute and used by
 * line and progress, so those two helpers only work inside a compute run. While rows are written,
 * progress updates an indicator on the current form and reads client events, and any event other
 * than ProgressContinue makes compute return "".
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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

public class Print implements LuiPlugin {
    /**
     * Set by setContext; compute, execute and progress all dereference it, so setContext has to
     * run before them.
     */
    LuiApplication app = null;

    @Override
    public void setContext(LuiApplication pContext) { this.app=pContext; }

    /**
     * Returns the URL of output.htm, or "" when the form is not found or the user stops the
     * progress. After an IOException, message LUI-00097 is written and "" is returned.
     */
    @Override
    public String compute(final String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // Ошибки записи файла обрабатываем в конце
        try {
            // totalRows is what the totals row prints, and tot4Ind is the denominator of the
            // progress percentage.
            int totalRows = 0; // Строк всего
            int tot4Ind   = 0; // Строк, учитываемых индикатором процесса
            filew = null;      // Куда выводим

            // Filled only when TOTALS is Y, and read again by the closing totals row.
            HashMap<String,String> tot = null;
            // Parameters are parsed from "Print:" plus the argument; the keys read are Print (row
            // limit), TOTALS and FormID.
            LuiCollection_2 cs = new LuiCollection_2("Print:"+pString);
            boolean needTot = false;

            // Starts at 1 for the row-number column and grows by one per printed column, then
            // serves as the colspan of the overflow row; three printed columns give colspan 4.
            int realCol = 1;
            // Максимальное число строк и признак вывода итогов
            String maxRowsS = cs.Get_Element("Print");
            String needTotS = cs.Get_Element("TOTALS");
            // A non-numeric Print value makes Integer.valueOf throw NumberFormatException, which
            // the IOException handler below does not catch.
            int maxRows = Integer.valueOf( LuiString.NVL( maxRowsS, "1000" )); // Ограничение на число строк, если "Print" не указано
            // Without totals both counters equal the limit, so the indicator measures progress
            // against maxRows, 1000 by default.
            totalRows = maxRows;
            tot4Ind   = maxRows;

            // The FormID parameter, when given, overrides the current form for the printed data
            // only.
            String fc = app.getVal("FormID");
            if (LuiString.is_not_null(cs.Get_Element("FormID")))
                fc = cs.Get_Element("FormID");
            if (LuiString.is_null(fc))              return ""; // Пустой FormID
            if (!app.forms.containsKey(fc))         return ""; // Нет такой формы
            LuiAppForm frm = app.forms.get(fc);
            // The name is fixed, so every call overwrites the previous report; the stream below
            // opens with append false, which truncates an existing file even when createNewFile
            // returns false.
            filename = app.getTmpDir()+"output.htm";
            File file = new File(filename);

            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            filew = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);

            // Ищем индикатор процесса
            frmInd = null; elInd = null; elIndOK = null;
            // fc is reset to the current FormID, so the indicator is searched on the form being
            // shown, not on the one from the parameter.
            fc = app.getVal("FormID");
            if (app.forms.containsKey(fc)) {
                frmInd = app.forms.get(fc);
                // Without a PROGRESS$INDICATOR element, frmInd stays null and progress neither
                // shows anything nor reads events; it just returns true.
                if (frmInd.elements.containsKey("PROGRESS$INDICATOR")) {
                    elInd = frmInd.elements.get("PROGRESS$INDICATOR");
                    if (frmInd.elements.containsKey("OK")) {
                        elIndOK = frmInd.elements.get("OK");
                    }
                }
                else frmInd = null;
            }

            // Шапка
            // Начинаем
            line("<html>");
            line("<head>"); // Заголовок и стили
            // Fallback favicon: AppDirURL is cut just before "lui2" and "lui2/lui.ico" is
            // appended, e.g. "/app/lui2/run/" gives "/app/lui2/lui.ico"; when "lui2" is absent or
            // at position 0, no icon link is written.
            String favicon=app.getProperty("BROWSER_WINDOW_ICON"); if (LuiString.is_null(favicon)) {
                favicon=app.getProperty("AppDirURL");
                int lui2ind = favicon.indexOf("lui2");  // Обрезаем адрес до каталога lui2
                if (lui2ind > 0) {
                    favicon = favicon.substring(0, lui2ind);
                    favicon = favicon + "lui2/lui.ico";
                }
                else
                    favicon="";
            }
            if (LuiString.is_not_null(favicon)) { line("<link rel=\"shortcut icon\" href=\""+favicon+"\" type=\"image/x-icon\" />"); }
            line("<title>"); line(frm.getProperty("HEADER")); line("</title>");
            line("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
            String css = ""; LuiDbConn lc=null;
            try {
                // The metadata connection is borrowed here and handed back in the finally block
                // even if the select throws.
                lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                css = lc.getSelectResult("select lui_f_get_application_property('"+app.code+"','PRINT_CSS','"+app.NLS.currentLang.code+"')");
            } finally {
                if (lc != null) {
                    app.metaConnPool.SetFree(lc); lc = null;
                }
            }
            String queryText = ""; LuiAppConn ac;
            // Written directly instead of through line, so newlines and bracket markers in the CSS
            // are not turned into <BR> or span tags.
            filew.write(css);
            line("</head>");
            line("<body>");
            line("<div class=\"Print_Title\" title=\"List Title\">");
            line(LuiString.MaskAncillaryChars(frm.getProperty("HEADER")));
            line("</div>");
            line("<table class=\"Print\">");
            // An empty MainQuery leaves the table with no header row and no data rows.
            queryText = frm.getVal("MainQuery");
            if (LuiString.is_not_null(queryText)) {
                line("<tr class=\"Print_Titles\"><th class=\"Print_RowNum\">\u2116</th>");
                String acc = frm.getProperty("Connection");
                // Пустое имя соединения или нет такого соединения - таблица остаётся без строк
                if (LuiString.is_not_null(acc) && app.userDbConnections.containsKey(acc)) {
                    ac = app.userDbConnections.get(acc);
                    lc = null;
                    Integer cursor = null;

                    // In session mode 'C' a connection is borrowed from the pool and returned in
                    // the finally block below; in other modes the connection's current session is
                    // used and kept.
                    if (ac.getSessionMode() == 'C') { lc = ac.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser()); }
                    else                              lc = ac.currentConnection;
                    try {
                        cursor = lc.CursorOpen(queryText);

                        // cols is the cursor's column count; the later loops index colList and
                        // each row by position up to it.
                        int cols = lc.CursorGetCols(cursor);
                        // Заголовки колонок
                        ArrayList<ColInfo> colList = lc.CursorGetColsInfo(cursor);


                        // Each cursor column is matched to a form element by its alias; columns
                        // with no element are never printed, and hidden ones get alias "" so the
                        // later loops skip them too.
                        for (int i = 0; i < colList.size(); i++) {
                            String colCode = colList.get(i).alias;
                            if (frm.elements.containsKey(colCode)) {
                                LuiAppElement el = frm.elements.get(colCode);
                                String colWidth = frm.getVisualPref(colCode, "ColWidth", "");
                                if (LuiString.is_null(colWidth)) colWidth = el.getProperty("WIDTH");


                                // Если в "сохранке" или в визуализации определено что данную ячейку - выключить - то и не выводим в отчетик
                                if (colWidth.equals("0"))                    colList.get(i).alias = "";
                                else if (!el.getProperty("VISIBLE").equals("Y"))  colList.get(i).alias = "";
                                else if (!el.getProperty("Read").equals("Y"))     colList.get(i).alias = "";
                                else {
                                    line("<th>"); line(LuiString.MaskAncillaryChars(el.getProperty("CAPTION"))); line("</th>");

                                    // В schemaName храним атрибут class ячеек колонки
                                    colList.get(i).schemaName = el.getProperty("ALIGNMENT").substring(0, 1).replace("L", "");
                                    // The three cases fall through to one assignment; other data
                                    // types add nothing.
                                    switch (el.getProperty("DATA_TYPE")) {
                                        case "NUMBER":
                                        case "DATE":
                                        case "DATETIME":
                                            colList.get(i).schemaName = colList.get(i).schemaName + " W";
                                    }
                                    colList.get(i).schemaName = colList.get(i).schemaName.trim();
                                    if (LuiString.is_not_null(colList.get(i).schemaName)) {
                                        colList.get(i).schemaName = " class=\"" + colList.get(i).schemaName + "\"";
                                    }
                                    realCol++;
                                    if (LuiString.is_not_null(el.getProperty("TOTAL"))) needTot = true;
                                }
                            }
                        }
                        line("</tr>");

                        // Итоговая строка: число строк выборки и итоги по колонкам
                        if (needTotS.equals("Y")) {
                            // The progress call comes before the count query, so a stop here
                            // returns "" before any totals are computed; the finally blocks still
                            // close the cursor and the file.
                            if (app.NLS.currentLang.code.equals("RUS")) { if (!progress("\u041f\u043e\u0434\u0441\u0447\u0451\u0442 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u0430...", "")) return ""; }
                            else                                        if (!progress("Calculating totals...", "")) return "";
                            // Соберем запрос на count
                            queryText = "count(*) \"row$cnt\""; // Число строк выборки
                            for (int i = 0; i < cols; i++) {
                                if (LuiString.is_not_null(colList.get(i).alias)) {
                                    String colCode = colList.get(i).alias;
                                    if (frm.elements.containsKey(colCode)) { // Только по выводимым полям
                                        LuiAppElement el = frm.elements.get(colCode);
                                        String totalExpr = el.getProperty("TOTAL");
                                        if (LuiString.is_not_null(totalExpr)) {
                                            String format = el.getProperty("FORMAT");
                                            if (LuiString.is_not_null(format)) {
                                                totalExpr  ="to_char("+totalExpr+",'"+format+"')";
                                            }
                                            // Each aggregate is aliased with the element code;
                                            // e.g. TOTAL sum(AMT) with FORMAT 999.99 adds ,
                                            // to_char(sum(AMT),'999.99') "AMT", so the total comes
                                            // back as formatted text.
                                            queryText = queryText + ", " + totalExpr + " \"" + el.getCode() + "\" \n";
                                        }
                                    }
                            }}
                            if  (LuiString.is_not_null(queryText)) {
                                // The form's main query is wrapped as the subquery q$total, and
                                // addWhere appends the form's WHERE conditions to it.
                                queryText = "select /*Total Row*/\n" + queryText + " from (\n" + frm.makeMainQuery() + "\n)q$total ";
                                queryText = queryText + frm.addWhere(lc); // Добавим условия WHERE формы
                            }
                            // Вынимаем значения
                            tot = lc.getSelectFirstRowValMap(queryText);
                            // totalRows becomes the full count of the selection, while tot4Ind is
                            // capped at maxRows because printing stops there.
                            totalRows = Integer.valueOf(tot.get("row$cnt"));
                            tot4Ind   = totalRows;
                            if  (tot4Ind    > maxRows)   tot4Ind = maxRows;  // Индикатор не дальше лимита строк
                        }
                        // Step by size: under 200 rows gives 20%, under 1000 gives 10, under 20000
                        // gives 5, under 50000 gives 2, otherwise 1; e.g. tot4Ind 1000 gives 5,
                        // about twenty updates.
                        int delta=1;                // Шаг обновления индикатора, в процентах
                        if      (tot4Ind < 200)   {delta=20;}
                        else if (tot4Ind < 1000)  {delta=10;}
                        else if (tot4Ind < 20000) {delta=5;}
                        else if (tot4Ind < 50000) {delta=2;}
                        // Теперь строки самого запроса
                        int r=0; int oldPct = 0; int newPct=0;

                        // Row maxRows+1 is fetched only to detect overflow; it is never printed.
                        while (lc.CursorNextRow(cursor)) {
                            // Обновляем индикатор
                            r++;
                            newPct=Math.min(100, r*100/tot4Ind); // the row past the limit stays at 100%
                            // The indicator is sent only once the percentage has grown by delta;
                            // with tot4Ind 150 and delta 20, row 30 sends 20% and row 60 sends
                            // 40%.
                            if (newPct-oldPct>=delta) {
                                oldPct = newPct;
                                if (!progress(String.valueOf(r) + "/" + String.valueOf(tot4Ind), String.valueOf(newPct)))
                                    return "";
                            }

                            // The overflow row spans all printed columns, then the loop ends; the
                            // cursor is closed in the finally block.
                            if (r>maxRows) {
                                line("<tr class=\"Print_LastRow\"><td colspan=\"");      line(String.valueOf(realCol));
                                if (app.NLS.currentLang.code.equals("RUS")) {
                                    line("\">...\u041f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0451\u043d\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0432\u044b\u0432\u043e\u0434\u0438\u043c\u044b\u0445 \u0441\u0442\u0440\u043e\u043a!</td></tr>");
                                }
                                else {
                                    line("\">...Exceeded the allowed number of output lines!</td></tr>");
                                }
                                break;
                            }
                            // Пишем строку
                            line("<tr><th>"+String.valueOf(r)+"</th>");
                            // Row values are positional and line up with colList by index.
                            ArrayList<String> row = lc.CursorGetRow(cursor);
                            for (int i = 0; i < cols; i++) {
                                String colCode = colList.get(i).alias;
                                if (frm.elements.containsKey(colCode)) { // Только по выводимым полям
                                    // Values are escaped with MaskXMLChars after NVL, and line
                                    // still applies its newline and bracket replacements.
                                    if (LuiString.is_not_null(colList.get(i).alias)) {
                                        // null выводим пустой ячейкой
                                        line("<td" + colList.get(i).schemaName + ">" + LuiString.MaskXMLChars(LuiString.NVL(row.get(i), "")) + "</td>");
                                    }
                                }
                            }
                            line("</tr>");
                        }
                        // Итоговая строка в конце таблицы
                        if (!progress("", "100")) return "";
                        if (needTotS.equals("Y")) {
                            // The label, localized for RUS, shows the full count, not the limited
                            // number of printed rows.
                            if (app.NLS.currentLang.code.equals("RUS")) {   line("<tr><th>\u0412\u0441\u0435\u0433\u043e \u0441\u0442\u0440\u043e\u043a:"+String.valueOf(totalRows)+"</th>"); }
                            else {                                          line("<tr><th>Total " + String.valueOf(totalRows) + " rows</th>"); }
                            for (int i = 0; i < cols; i++) {
                                if (LuiString.is_not_null(colList.get(i).alias)) {
                                    String colCode = colList.get(i).alias;
                                    if (frm.elements.containsKey(colCode)) { // Только по выводимым полям
                                        LuiAppElement el = frm.elements.get(colCode);
                                        String totalExpr = el.getProperty("TOTAL");
                                        if (LuiString.is_not_null(totalExpr)) {
                                            // The value comes from the map of the totals query;
                                            // columns without TOTAL get an empty cell so the row
                                            // stays aligned with the header.
                                            line("<td" + colList.get(i).schemaName + ">"+LuiString.MaskAncillaryChars(tot.get(colCode)) + "</td>");
                                        }
                                        else {
                                            line("<td></td>");
                                        }
                                }}
                            }
                            line("</tr>");

                        }

                        // Конец таблицы
                    } finally {
                        // The cursor is closed only if still open, and the connection goes back to
                        // the pool only in mode 'C', the mode in which it was borrowed.
                        if (lc != null) { if (lc.CursorisOpen(cursor)) { lc.CursorClose(cursor); } if (ac.getSessionMode() == 'C'){ ac.connPool.SetFree(lc); }}
                    }
                }
            }
            // Закрываем документ
            line("</table>");
            line("</body>");
            line("</html>");
            filew.flush(); filew.close();
        } catch (IOException ex) {
            // writer is set to null after closing, so the finally block does not close it a second
            // time.
            if (filew !=null) {try {filew.flush(); filew.close(); filew=null;} catch (Exception e) {} }
            app.msgWriter.write("LUI-00097", new String[]{filename,ex.getMessage()});
            return "";
        } finally {
            // A stop or a database error still closes the file.
            if (filew != null) {try {filew.close();} catch (IOException e) {} }
        };


        // Reached only when the file was written completely; the URL names the same output.htm in
        // the temporary directory's URL.
        return app.getTmpDirURL()+"output.htm";
    }
    @Override
    public void execute(final String pString, LuiAppProp pProp) throws LuiException, SQLException {
        // Only the current FormID is checked here, while compute may print the form named in the
        // parameter instead.
        String fc = app.getVal("FormID");
        if (LuiString.is_null(fc))              return; // Пустой FormID
        if (!app.forms.containsKey(fc))         return; // Нет такой формы
        String adr = this.compute(pString,pProp);
        if (LuiString.is_not_null(adr)) {
            // The command group is added only when compute returned a non-empty address; a stop, a
            // missing form or a write failure send nothing.
            LuiClCommandGroup XMLcg = app.commandWriter.addGroup("PRINT");
            LuiClCommand XMLcmd = XMLcg.addCommand("URL");
            XMLcmd.addScaPar("Address", adr);
            XMLcmd.addScaPar("Target", "Tab"); // Открываем в новой вкладке
        }
    }
    @Override
    public void findDependency(final String pString, LuiAppProp pProp) throws LuiException, SQLException {} // Ничего не делаем

    /**
     * Поток записи файла экспорта
     */
    Writer filew=null;
    /**
     * Имя файла, в который писать экспорт
     */
    String filename;
    /**
     * Индикатор процесса и команды клиенту
     */
    LuiAppForm frmInd = null; LuiAppElement elInd = null; LuiAppElement elIndOK = null;
    /**
     * Reused by progress, which builds a new CallBack group and Event command on every call.
     */
    LuiClCommandGroup XMLcg = null; LuiClCommand XMLcmd = null;
    /**
     * Обновление индикатора процесса
     * @param pText    Текст - что
     * @param pPct     Текст - сколько
     * @return      true - продолжать
     * @throws LuiException
     * @throws SQLException
     */
    private boolean progress(String pText, String pPct) throws LuiException, SQLException {
        // Starts as true, so without an indicator no client round trip happens and the caller
        // keeps going.
        boolean retVal=true;
        if (elInd != null) {
            // Shows the indicator and deactivates the OK element for as long as the run lasts.
            elInd.setProperty("VISIBLE","1");
            if (elIndOK != null) { elIndOK.setProperty("ACTIVE", "N"); }
            if (LuiString.is_not_null(pText)) {elInd.setProperty("HELPER_TEXT","   "+pText); } else elInd.setProperty("HELPER_TEXT","");
            if (LuiString.is_not_null(pPct)) {
                // The percentage goes into both the visualization and the text, e.g. "PROGRESS
                // PROC40" and "   40%"; an empty pPct clears both.
                elInd.setProperty("VISUALIZATION","PROGRESS PROC"+pPct);
                elInd.setProperty("Value","   "+pPct+"%");
            } else {
                elInd.setProperty("VISUALIZATION","");
                elInd.setProperty("Value","");
            }
            // Value, HELPER_TEXT, VISUALIZATION and Show are flagged as changed so that
            // frmInd.changes() sends them.
            elInd.properties.get("Value").setChangeFlag(); elInd.properties.get("HELPER_TEXT").setChangeFlag(); elInd.properties.get("VISUALIZATION").setChangeFlag(); elInd.properties.get("Show").setChangeFlag();
            frmInd.changes(); // Отправляем изменения клиенту
            // A CallBack Event command with code ProgressContinue and MS 0 is queued, and the
            // writer is flushed so it goes out before events are read.
            XMLcg = app.commandWriter.addGroup("CallBack");
            XMLcmd = XMLcg.addCommand("Event");
            XMLcmd.addScaPar("EventCode","ProgressContinue");
            XMLcmd.addScaPar("MS","0");
            app.commandWriter.flush();
            // Any event other than ProgressContinue stops, wherever it comes among the events read.
            // If no events arrive, the result stays true.
            app.eventReader.readEvents();
            // Любое событие, кроме ProgressContinue, останавливает
            while (true) {
                // The loop drains every queued event instead of stopping at the first one that
                // stops the run.
                LuiClEvent ev = app.eventReader.getEvent(); if (ev == null) { break ; }
                switch (ev.name) {
                    case "ProgressContinue": break;
                    default: retVal = false; break;
                }
            }
        }
        return retVal;
    }
    /**
     * Запись в файл экспорта
     * @param pString   То что нужно писать  например "</html>"
     * @throws IOException
     */
    private void line(final String pString) throws IOException {
        // Triple brackets are replaced before double ones; otherwise "[[[a]]]" would become
        // "<span>[a</span>]" instead of "<span class=Dynamic>a</span>"; "[[x]]" gives
        // "<span>x</span>" and each newline becomes <BR>.
        filew.write(pString.replace("\n","<BR>").replace("[[[","<span class=Dynamic>").replace("]]]","</span>").replace("[[","<span>").replace("]]","</span>"));
    }
}
