/*
 * Renders an HTML statistics page for the current application and hands it to the client as a
 * command. execute registers a STATISTIC command group with an Info command and fills its Content
 * parameter from compute. compute writes everything into the shared content builder through
 * line(): the stylesheet from the meta database, the user database connections, the application's
 * properties and variables, then each form with its input parameters, properties, marked rows and
 * elements. elements walks a form's element tree recursively by parent code. Calculation counts
 * and times are summed per table, per element subtree and as a running total across the
 * application and its forms. setContext must run before execute or compute, since both read app.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import luiserver.LuiAppConn;
import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

/**
 * Класс вывода статистики приложения
 */

public class Statistic implements LuiPlugin {
    /**
     * Application whose connections, properties and forms are reported; set by setContext and read
     * throughout, so setContext has to be called before execute or compute.
     */
    LuiApplication app;
    /**
     * Output buffer that compute, elements, line and addSwitch all append to; compute replaces it
     * at the start, so overlapping calls on one instance would mix their pages.
     */
    StringBuilder content;
    /**
     * Running totals of calculation counts and times across the application table and every form
     * listed so far; elements declares locals of the same names, so only compute touches these
     * fields.
     */
    Integer allTotalStatComp = 0;
    Integer allTotalStatTime = 0;

    /**
     * Stores the application the plugin reports on; nothing else here assigns app.
     */
    public void setContext(LuiApplication pContext)
    {
        app = pContext;
    }

    /**
     * Builds the full HTML document: a head with title and stylesheet, then one collapsible block
     * for the application and one per form, with every div opened here closed again further down
     * in matching order. Returns the buffer as a string; execute is its caller here.
     */
    public String compute(String pString,LuiAppProp pProp)
            throws LuiException, SQLException
    {
        // A fresh builder per call keeps an earlier page's markup out of this one.
        content = new StringBuilder();
        allTotalStatComp = 0; allTotalStatTime = 0; // each page counts anew
        // Every piece of markup goes through line, which also turns newlines and bracket markers
        // into HTML.
        line("<html>");
        line("<head>");
        // One timestamp is taken so the title and the page header show the same moment.
        java.util.Date currentDate= new java.util.Date();
        line("<title>");
        line(pString+" "+currentDate);
        line("</title>");
        line("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
        //getting information from meta-db for the cascading styles (css)
        String css="";
        LuiDbConn lc=null;
        try {
            // Borrows a meta-database connection for the current language, application, session
            // and user; the finally block returns it to the pool even when the query throws.
            lc = app.metaConnPool.GetFree(app.NLS.currentLang.locale,app.NLS.currentLang.code,
                    app.code, app.getLuiSessionID(), app.getAppUser());
            // The stored function gets the application code, the STATISTIC_CSS key and the
            // language code, and its single result is appended unescaped just before </head>.
            css = lc.getSelectResult("select lui_f_get_application_property('" + app.code+ "'," +
                    "'STATISTIC_CSS','" + app.NLS.currentLang.code + "')");
        } finally {
            if (lc!=null) {
                app.metaConnPool.SetFree(lc);
                lc=null;
            }
        }
        content.append(css);
        line("</head>");
        line("<body class=\"AAA\">");
        //"блок-контейнер"
        line("<div id=\"InfoRoot\" class=\"Container Hidable\">");

        //header/title of static page
        line("<div class=\"Title\">"+pString+" "+ currentDate+",SCN="+app.getCurrentSCN()+"</div>");
        // The onclick calls the page's Set function with '-Hidable' on the root container.
        line("<div class=\"Variables\" onclick=\"Set($('InfoRoot'),'-Hidable')\">"+
                app.NLS.NLS("RUS:Показать всё;ENG:Display all;")+"</div>");
        // Opens the body of the root container; it is closed together with InfoRoot at the end of
        // compute.
        line("<div class=\"Hided\">");

        // Per-table sums of the Calc and Time columns, printed in the Total row and then added to
        // the running fields.
        Integer totalStatComp=0;
        Integer totalStatTime=0;

        //блок-контейнер для выводимого приложения
        line("<div id=\"Info"+app.code+"\" class=\"Container Hide Property Variable\">");

        //блок-контейнер для вывода информации о соединениях с БД
        line("<div class=\"TitleShow\" onclick=\"Hide($('Info"+app.code+"'))\">"+app.NLS.NLS(app.name)+"</div>");
        line("<div class=\"TitleHidden\" onclick=\"Show($('Info"+app.code+"'))\">"+app.NLS.NLS(app.name)+"</div>");
        line("<div class=\"Hided\">");
        // The connections block nests inside the application block; its two divs are closed right
        // after the table.
        line("<div id=\"Info"+app.code+"_Connections\" class=\"Container Hide\">");
        line("<div class=\"TitleShow\" onclick=\"Hide($('Info"+app.code+"_Connections'))\">"+
                app.NLS.NLS("RUS:Соединения с базами данных;ENG:Database connections;")+"</div>");
        line("<div class=\"TitleHidden\" onclick=\"Show($('Info"+app.code+"_Connections'))\">"+
                app.NLS.NLS("RUS:Соединения с базами данных;ENG:Database connections;")+"</div>");
        line("<div class=\"Hided\">");
        line("<Table class=\"TabInfo\">");
        line("<tr class=\"Title\"><th>"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+
                app.NLS.NLS("RUS:Название;ENG:Name;")+"</th><th>"+
                app.NLS.NLS("RUS:Режим;ENG:Mode;")+"</th><th>"+
                app.NLS.NLS("RUS:Имя пользователя;ENG:Username;")+"</th><th>"+
                app.NLS.NLS("RUS:URL;ENG:URL;")+"</th><th>"+
                app.NLS.NLS("RUS:Схема;ENG:Schema;")+"</th><th>"+
                app.NLS.NLS("RUS:Состояние;ENG:Status;")+"</th></tr>");
        // One row per user database connection, in the key order of userDbConnections.
        for (String connCode:app.userDbConnections.keySet()) {
            line("<tr>");
            LuiAppConn ac=app.userDbConnections.get(connCode);
            line("<td>"+connCode+"</td>");
            line("<td>"+ac.name+"</td>");
            line("<td>"+ac.mode+"</td>");
            line("<td>"+ac.username+"</td>");
            line("<td>"+ac.dbURL+"</td>");
            line("<td>"+ac.schema+"</td>");
            // An entry without a current connection shows only 'disconnect'; otherwise the JDBC
            // connection is checked.
            if (ac.currentConnection == null){
                line("<td>disconnect</td>");
            }else{
                lc=ac.currentConnection;
                Connection c = lc.getConnection();
                // Under JDBC, a timeout of 0 means no timeout, so this waits for the driver's
                // answer.
                if (c.isValid(0)) {
                    // The \n in these strings becomes <BR> in line, so the status, transaction
                    // flag, last activity and cursor count stack inside one cell.
                    line("<td>valid\n");
                    // A failure while asking for the transaction state leaves the value blank
                    // instead of aborting the page.
                    try {
                        if (lc.isTransaction()) {
                            line("transactions:Y\n");
                        } else {
                            line("transactions:N\n");
                        }
                    } catch (Exception ex) {
                        line("transactions: \n");
                    }
                    // getLastActivity is taken as epoch milliseconds and shown as day.month.year
                    // hours:minutes:seconds milliseconds.
                    java.util.Date dt = new java.util.Date(lc.getLastActivity());
                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss SSS");
                    line("Last activity:" + df.format(dt) + "\n");
                    line("Opened cursors:" + lc.CursorOpenedCount() + "\n");
                    line("</td>");
                }else{
                    line("<td>invalid</td>");
                }
            }
            line("</tr>");
        }
        line("</Table>");
        line("</div>");
        line("</div>");

        ////блок-контейнер для вывода свойств и переменных приложения
        line("<div class=\"Title\">"+
                app.NLS.NLS("RUS:Свойства и переменные приложения;ENG:Application properies and variables;")+
                "</div>");
        line("<div class=\"Variables\" onclick=\"Set($('Info"+app.code+"'),'+Property +Variable +HC +Depends')\">"+
                app.NLS.NLS("RUS:Показать всё;ENG:Display all;")+"</div>");
        addSwitch("Info"+app.code,"Property",
                app.NLS.NLS("RUS:Показать свойства;ENG:Display properties;"),
                app.NLS.NLS("RUS:Скрыть свойства;ENG:Hide properies;"));
        addSwitch("Info"+app.code,"Variable",
                app.NLS.NLS("RUS:Показать переменные;ENG:Display variables;"),
                app.NLS.NLS("RUS:Скрыть переменные;ENG:Hide variables;"));
        addSwitch("Info"+app.code,"HC",
                app.NLS.NLS("RUS:Показать статистику вычислений;"+
                        "ENG:Dispay calculation statistics;"),
                app.NLS.NLS("RUS:Скрыть статистику вычислений;"+
                        "ENG:Hide calculation statistics;"));
        addSwitch("Info"+app.code,"Depends",
                app.NLS.NLS("RUS:Показать зависимости;ENG:Dispay dependencies;"),
                app.NLS.NLS("RUS:Скрыть зависимости;ENG:Hide dependencies;"));
        line("<Table class=\"TabInfo\">");
        line("<tr class=\"Title\"><th>"+app.NLS.NLS("RUS:Свойство;ENG:Property;")+"</th><th>"+
                app.NLS.NLS("RUS:Исходное значение;ENG:Source value;")+"</th><th>"+
                app.NLS.NLS("RUS:Текущее значение;ENG:Current value;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Разм.;ENG:Size;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Обр.;ENG:Get;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Выч.;ENG:Сalc;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Врем.;ENG:Time;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:SCN;ENG:SCN;")+"</th>"+
                "<th class=\"Switchable Depends\">"+
                app.NLS.NLS("RUS:Зависимости;ENG:Dependencies;")+"</th></tr>");
        // Keys come from getSortedProps for their order, but each property is read from
        // app.properties, so every sorted key has to be present there.
        for (String key:app.getSortedProps().keySet()){
            // Only the application table skips these four keys; the form and element tables list
            // all keys.
            if (key.equals("CALCULATOR_HTM") ||
                    key.equals("HELP_CSS") ||
                    key.equals("PRINT_CSS") ||
                    key.equals("STATISTIC_CSS")) continue;
            // Keys matching the pattern Var% get the Variable class and the rest get Property,
            // which are the classes the Variable and Property switches above act on.
            if (LuiString.like(key,"Var%")) {
                line("<tr class=\"Switchable Variable\">");
            }else {
                line("<tr class=\"Switchable Property\">");
            }
            LuiAppProp p=app.properties.get(key);
            line("<td>"+ key+"</td>");
            // A null started value prints as an empty cell; both value cells pass through reMask
            // and then MaskXMLChars before output.
            line("<td>"+LuiString.MaskXMLChars(LuiParser.reMask(
                    LuiString.NVL(p.startedValue,"")))+"</td>");
            line("<td>"+LuiString.MaskXMLChars(LuiParser.reMask(p.currentValue))+"</td>");
            // Size is the length of the reMask result before XML masking.
            line("<td class=\"Switchable HC\">"+
                    LuiParser.reMask(p.currentValue).length()+"</td>");
            line("<td class=\"Switchable HC\">"+p.statGet+"</td>");
            line("<td class=\"Switchable HC\">"+p.statComp+"</td>");
            line("<td class=\"Switchable HC\">"+p.statTime+"</td>");
            // The SCN column shows recalculate, or stays empty when it is null.
            if (p.recalculate == null){
                line("<td class=\"Switchable HC\"></td>");
            } else {
                line("<td class=\"Switchable HC\">"+
                        LuiString.NVL(p.recalculate.toString(),"")+"</td>");
            }
            line("<td class=\"Switchable Depends\">");//зависимости по переменным и свойствам
            // di only decides whether the heading goes before the first entry; it is reset before
            // each of the two lists.
            di=0;
            // depends entries go under 'Define' using getGenesis, and dependsFrom entries under
            // 'Depends from' using getGenesis4dmp; an empty map prints no heading.
            for (LuiAppProp dp:p.depends.keySet()){
                if (di==0){
                    line(app.NLS.NLS("RUS:Определяет:;ENG:Define: ;")+"<br>");
                }
                di++;
                line(dp.getGenesis()+"<br>");
            }
            di=0;
            for (LuiAppProp dp:p.dependsFrom.keySet()) {
                if (di == 0) {
                    line(app.NLS.NLS("RUS:Зависит от:;ENG:Depends from: ;") + "<br>");
                }
                di++;
                line(dp.getGenesis4dmp()+"<br>");
            }
            // Counts are summed while rows are written, so the Total row covers exactly the listed
            // properties.
            totalStatComp+=p.statComp;
            totalStatTime+=p.statTime;
            line("</td>");
            line("</tr>");
        }
        // The Total row keeps the nine header columns: the label, four empty cells under Source,
        // Current, Size and Get, then the Calc and Time sums, an empty SCN cell and an empty
        // Dependencies cell.
        line("<tr class=\"Switchable HC\"><td>"+
                app.NLS.NLS("RUS:Итого;ENG:Total;")+":</td>"+
                "<td></td>"+
                "<td></td>"+
                "<td></td>"+
                "<td></td>"+
                "<td>"+
                totalStatComp+"</td><td>"+
                totalStatTime+"</td><td></td>"+
                "<td class=\"Switchable Depends\"></td></tr>");
        line("</Table>");
        line("</div>"); //закрываем вывод свойств и переменных приложения
        line("</div>"); //Info <id приложения>

        // The fields are reset at the start of compute, so each page counts only what it lists.
        allTotalStatComp+=totalStatComp; allTotalStatTime+=totalStatTime;

        ////блок-контейнер для вывода форм
        for (String FrmID:app.forms.keySet()){
        // Each form in app.forms gets its own block; the table sums restart per form while the
        // field totals keep running.
        totalStatComp=0;
        totalStatTime=0;
        LuiAppForm frm=app.forms.get(FrmID);
        //блок-контейнер формы
        line("<div id=\"Info"+FrmID+"\" class=\"Container Hide Property Variable\">");
        // The expanded title reads the started value of the form's HEADER property, so each form
        // is expected to have one; the collapsed title shows ConfigName through Add_If_Not_Null
        // instead.
        line("<div class=\"TitleShow\" onclick=\"Hide($('Info"+FrmID+"'))\">"+
                frm.getName4Report()+
                " ("+frm.properties.get("HEADER").startedValue+")</div>");
        line("<div class=\"TitleHidden\" onclick=\"Show($('Info"+FrmID+"'))\">"+
                frm.getName4Report()+
                LuiString.Add_If_Not_Null(frm.getProperty("ConfigName")," (",")")+"</div>");
        line("<div class=\"Hided\">");
        // входные параметры формы
        int[] elementsTotal = {0, 0};
        // Input parameters directly under Form are written first, as their own collapsible group.
        elements(frm,"PARAM","Form", elementsTotal);

        line("<div class=\"Title\">"+
                app.NLS.NLS("RUS:Свойства и переменные;ENG:Properties and variables;")+" ");
        // A switch on a null String throws NullPointerException, so getType must return a value;
        // unlisted types fall back to the generic wording.
        switch (frm.getType()){
            case "LIST": line(app.NLS.NLS("RUS:cписка;ENG:of list;"));break;
            case "BLANK":line(app.NLS.NLS("RUS:бланка;ENG:of blank;"));break;
            case "TREE":line(app.NLS.NLS("RUS:дерева;ENG:of tree;"));break;
            case "MENU":line(app.NLS.NLS("RUS:меню;ENG:of menu;"));break;
            case "HOST":line(app.NLS.NLS("RUS:команды ОС;ENG:of OS command;"));break;
            case "CHART":line(app.NLS.NLS("RUS:диаграммы;ENG:of chart;"));break;
            default:line(app.NLS.NLS("RUS:формы;ENG:of form;"));break;
        }
        line("</div>");

        line("<div class=\"Variables\" onclick=\"Set($('Info"+FrmID+"'),'"+
                "+Property +Variable +HC +Depends')\">"+
                app.NLS.NLS("RUS:Показать всё;ENG:Dispay all;")+"</div>");
        addSwitch("Info"+FrmID,"Property",
                app.NLS.NLS("RUS:Показать свойства;ENG:Dispay properties;"),
                app.NLS.NLS("RUS:Скрыть свойства;ENG:Hide properties;"));
        addSwitch("Info"+FrmID,"Variable",
                app.NLS.NLS("RUS:Показать переменные;ENG:Dispay variables;"),
                app.NLS.NLS("RUS:Скрыть переменные;ENG:Hide variables;"));
        addSwitch("Info"+FrmID,"HC",
                app.NLS.NLS("RUS:Показать статистику;ENG:Dispay calculation statistics;"),
                app.NLS.NLS("RUS:Скрыть статистику;ENG:Hide calculation statistics;"));
        addSwitch("Info"+FrmID,"Depends",
                app.NLS.NLS("RUS:Показать зависимости;ENG:Dispay dependencies;"),
                app.NLS.NLS("RUS:Скрыть зависимости;ENG:Hide dependencies;"));

        line("<Table class=\"TabInfo\">");
        line("<tr class=\"Title\"><th>"+
                app.NLS.NLS("RUS:Свойство;ENG:Property;")+"</th><th>"+
                app.NLS.NLS("RUS:Исходное значение;ENG:Source value;")+"</th><th>"+
                app.NLS.NLS("RUS:Текущее значение;ENG:Current value;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Разм.;ENG:Size;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Обр.;ENG:Get;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Выч.;ENG:Сalc;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Врем.;ENG:Time;")+"</th><th class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:SCN;ENG:SCN;")+"</th>"+
                "<th class=\"Switchable Depends\">"+
                app.NLS.NLS("RUS:Зависимости;ENG:Dependencies;")+"</th></tr>");
        // Same row layout as the application table, but no keys are skipped.
        for (String key:frm.getSortedProps().keySet()){
            if (LuiString.like(key,"Var%")) {
                line("<tr class=\"Switchable Variable\">");
            }else{
                line("<tr class=\"Switchable Property\">");
            }
            LuiAppProp p=frm.properties.get(key);
            line("<td>"+ key+"</td>");
            line("<td>"+LuiString.MaskXMLChars(LuiParser.reMask(
                    LuiString.NVL(p.startedValue,"")))+"</td>");
            // Here the current value is NVL'd before masking, and the Size cell uses the length
            // after MaskXMLChars, unlike the application and element tables.
            String v=LuiString.MaskXMLChars(LuiParser.reMask(LuiString.NVL(p.currentValue,"")));
                line("<td>"+LuiString.NVL(v,"")+"</td>");
            line("<td class=\"Switchable HC\">"+v.length()+"</td>");
            line("<td class=\"Switchable HC\">"+p.statGet+"</td>");
            line("<td class=\"Switchable HC\">"+p.statComp+"</td>");
            line("<td class=\"Switchable HC\">"+p.statTime+"</td>");
            if (p.recalculate == null){
                line("<td class=\"Switchable HC\"></td>");
            } else {
                line("<td class=\"Switchable HC\">"+
                        LuiString.NVL(p.recalculate.toString(),"")+"</td>");
            }
            line("<td class=\"Switchable Depends\">");// Зависимости свойств
            di=0;
            // In the form table both dependency lists use getGenesis4dmp.
            for (LuiAppProp dp:p.depends.keySet()){
                if (di==0){
                    line(app.NLS.NLS("RUS:Определяет:;ENG:Define: ;")+"<br>");
                }
                di++;
                line(dp.getGenesis4dmp()+"<br>");
            }
            di=0;
            for (LuiAppProp dp:p.dependsFrom.keySet()) {
                if (di == 0) {
                    line(app.NLS.NLS("RUS:Зависит от:;ENG:Depends from: ;")+"<br>");
                }
                di++;
                    line(dp.getGenesis4dmp()+"<br>");
            }
            totalStatComp+=p.statComp;
            totalStatTime+=p.statTime;
            line("</td>");
            line("</tr>");
        }
        // Same nine-column Total row as the application table, for this form's properties.
        line("<tr class=\"Switchable HC\"><td>"+app.NLS.NLS("RUS:Итого;ENG:Total;")+":</td>"+
                "<td></td>"+
                "<td></td>"+
                "<td></td>"+
                "<td></td>"+
                "<td>"+totalStatComp+"</td>"+
                "<td>"+totalStatTime+"</td>"+
                "<td></td>"+
                "<td class=\"Switchable Depends\"></td></tr>");
        line("</Table>");

        //выводим отмеченные строки
        if (frm.getType().equals("LIST") ||
                frm.getType().equals("TREE") ||
                frm.getType().equals("MENU")){
        // Marked rows are listed only for LIST, TREE and MENU forms; the block id is the form id
        // followed by $CheckedRows.
        line("<div id=\""+FrmID+"$CheckedRows\" class=\"Container Hide\">");
        // The expanded title shows SelectionMode and Inversion; the collapsed one shows how many
        // keys checkRows holds.
        line("<div class=\"TitleShow\" onclick=\"Hide($('"+FrmID+"$CheckedRows'))\">"+
                app.NLS.NLS("RUS:Отмеченные строки (режим = ;ENG:Marked rows (mode = ;")+
                frm.getProperty("SelectionMode")+
                app.NLS.NLS("RUS:, инверсия = ;ENG:, inversion = ;")+
                frm.getProperty("Inversion")+")</div>");
        line("<div class=\"TitleHidden\" onclick=\"Show($('"+FrmID+"$CheckedRows'))\">"+
                app.NLS.NLS("RUS:Отмеченные строки ;ENG:Marked rows ;")+ String.valueOf(frm.checkRows.size())+")</div>");
        line("<div class=\"Hided\">");
        line("<Table class=\"TabInfo\">");
        line("<tr class=\"Title\">");
        line("<th>"+app.NLS.NLS("RUS:Ключи строк;ENG:Rows keys;")+"</th>");
        line("</tr>");
        // Each marked row key is printed with its toString.
        for (LuiCollection_2 UK:frm.checkRows.keySet()) {
            line("<tr>");
            line("<td>" + UK.toString() + "</td>");
            line("</tr>");
        }
        line("</Table>");
        line("</div>");
        line("</div>");
        }

        //Выгружаем элементы формы
        elements(frm,"","Form", elementsTotal);

        // With the empty type, the elements call just above lists every other element under Form.
        // The field then grows by the form's property sum plus both elements sums, so the printed
        // line is cumulative: application 10 calculations, then form A with 5 plus 3 prints 18,
        // then form B with 2 plus 0 prints 20.
        allTotalStatComp+=totalStatComp+elementsTotal[0]; allTotalStatTime+=totalStatTime+elementsTotal[1];
        line("<div>"+app.NLS.NLS("RUS:Вычислений;ENG:Calculations;")+":"+allTotalStatComp+
                ", "+app.NLS.NLS("RUS:Общее время;ENG:Total time;")+": "+allTotalStatTime+"</div>");
        line("</div>"); //закрываем вывод формы
        line("</div>"); //закрываем контейнер формы
    }
        // These two close the root's Hided div and InfoRoot, both opened at the top of the body.
        line("</div>"); //закрываем все приложение
        line("</div>"); //закрываем container пользователя
        line("</body>");
        line("</html>");
        return content.toString();
};

    /**
     * Counter shared by compute and elements for the dependency headings; it is reset before each
     * loop that reads it, and none of those loops calls elements, so the recursion does not
     * disturb it.
     */
    int di=0;
    /**
     * Registers a STATISTIC group with an Info command and sets Code, Title and Target. It then
     * builds the page with compute and attaches it as Content. The title falls back to Statistics
     * when NVL replaces a null pString.
     */
    public void execute(String pString,LuiAppProp pProp)
            throws LuiException, SQLException
    {
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("STATISTIC");
        LuiClCommand XMLcmd = XMLcg.addCommand("Info");
        XMLcmd.addScaPar("Code",app.code);
        XMLcmd.addScaPar("Title",LuiString.NVL(pString,"Statistics"));
        XMLcmd.addScaPar("Target","Tab");
        String cont = compute(pString, pProp);
        XMLcmd.addScaPar("Content",cont);
    }

    public void findDependency(String pString,LuiAppProp pProp)
            throws LuiException, SQLException
    {
    }


    /**
     * Writes one collapsible group for the elements of pFrm whose parent code is pElParent,
     * optionally limited to type pElType, and recurses into each element's children. It adds the
     * calculation and time sums of the whole group, descendants included, into total[0] and
     * total[1].
     */
    private void elements(LuiAppForm pFrm, String pElType, String pElParent,
                          int[] total)
            throws LuiException, SQLException
    {
        // cnt counts matching elements; the group header is written at the first match, and its
        // divs are closed only when cnt ends above zero.
        int cnt = 0;
        String parentTypeName = "",typeName = "";
        String parentType = "";
        String ID = ""; LuiAppElement el = null;
        Integer totalStatComp=0;
        Integer totalStatTime=0;
        // These locals shadow the fields of the same name. The numbers printed at the end of this
        // call cover the elements listed in this call and, through the recursive calls, their
        // children.
        Integer allTotalStatComp=0;
        Integer allTotalStatTime=0;

        // The index runs up to elements.size() but reads elSortedList, so the sorted list must
        // hold at least that many entries; the list order is the output order.
        for (int i=0;i<pFrm.elements.size();i++) {
            el=pFrm.elSortedList.get(i);
            // A match needs the parent code to equal pElParent. When pElType passes is_not_null,
            // the type must equal it as well; otherwise the alternative keeps every child except a
            // PARAM directly under Form, since those appear in the PARAM call.
            if (el.getParent().equals(pElParent)&&
                (LuiString.is_not_null(pElType)?el.getType().equals(pElType):
                   (!pElParent.equals("Form"))||(!el.getParent().equals("Form"))||
                    (!el.getType().equals("PARAM")))){
                if (cnt==0){// Первый элемент. Тогда выведем имя родительской ноды .
                    if (!pElParent.equals("Form")){
                        // The parent's type is looked up in pFrm.elements, so pElParent must be a
                        // key there; that type chooses the group heading.
                        parentType = pFrm.elements.get(pElParent).getType();
                        switch (parentType){
                            case "ACTION":
                                // Under a MENU form an action's children may also be actions,
                                // hence the wider heading.
                                if (pFrm.getType().equals("MENU"))
                                    parentTypeName = app.NLS.NLS("RUS:Параметры действия и подчинённые действия;ENG:Action output parameters and sub-actions;");
                                else
                                    parentTypeName = app.NLS.NLS("RUS:Параметры действия;ENG:Action output parameters;");
                                break;
                            case "ITEM":parentTypeName = app.NLS.NLS("RUS:Локальные действия столбца;ENG:Column local actions;");break;
                            case "FIELD":parentTypeName = app.NLS.NLS("RUS:Локальные действия поля;ENG:Field local actions;");break;
                            case "GROUP":parentTypeName = app.NLS.NLS("RUS:Элементы группы;ENG:Group elements;");break;
                            default: parentTypeName = app.NLS.NLS("RUS:Подчинённые элементы;ENG:Subelements;");break;
                        }
                    } else {
                        if (pElType.equals("PARAM"))
                            parentTypeName = app.NLS.NLS("RUS:Входные параметры формы;ENG:Form input parameters;");
                        else
                            parentTypeName = app.NLS.NLS("RUS:Элементы формы;ENG:Form elements;");
                    }
                    // Group ids join the form id, parent code and type: form F1, parent Form and
                    // type PARAM give InfoF1$Form_PARAM, and the children of element B give
                    // InfoF1$B_.
                    ID = "Info" + pFrm.getFormID() + "$" + pElParent + "_" + pElType;
                    line("<div id=\"" + ID + "\" class=\"Container Hide\">");
                    line("<div class=\"TitleShow\" onclick=\"Hide($('" + ID + "'))\">" +
                                    parentTypeName  + "</div>");
                    line("<div class=\"TitleHidden\" onclick=\"Show($('" + ID + "'))\">" +
                                    parentTypeName  + "</div>");
                    line("<div class=\"Hided\">");
                }
                //выводим сам элемент
                cnt++;
                // Sums restart per element so that its own Total row covers only its properties.
                totalStatComp=0;
                totalStatTime=0;
                el=pFrm.elSortedList.get(i);

                // Element ids put $_ before the code, as in InfoF1$_B, which keeps them apart from
                // group ids that put the parent code there.
                ID = "Info" + pFrm.getFormID() + "$_" + el.getCode();
                line("<div id=\"" + ID + "\" class=\"Container Hide\">");
                switch (el.getType()){
                    case"PARAM":typeName=app.NLS.NLS("RUS:Параметр;ENG:Parameter;");break;
                    case "ACTION":typeName=app.NLS.NLS("RUS:Действие;ENG:Action;");break;
                    case "ITEM":typeName=app.NLS.NLS("RUS:Столбец;ENG:Column;");break;
                    case "FIELD":typeName=app.NLS.NLS("RUS:Поле;ENG:Field;");break;
                    case "GROUP":typeName=app.NLS.NLS("RUS:Группа;ENG:Group;");break;
                    default: typeName=app.NLS.NLS("RUS:Элемент;ENG:Element;");break;

                }
                typeName=typeName+" "+el.getCode()+" "+el.getName4show();
                line("<div class=\"TitleShow\" onclick=\"Hide($('"+ID+"'))\">"+
                        typeName+"</div>");
                line("<div class=\"TitleHidden\" onclick=\"Show($('"+ID+"'))\">"+
                        typeName+"</div>");
                line("<div class=\"Hided\">");
                // Element blocks get only the HC and Depends switches.
                addSwitch(ID,"HC",app.NLS.NLS("RUS:Показать статистику;ENG:Display statistic;"),
                        app.NLS.NLS("RUS:Скрыть статистику;ENG:Hide statistic;"));
                addSwitch(ID,"Depends",app.NLS.NLS("RUS:Показать зависимости;ENG:Dispay dependencies;"),
                        app.NLS.NLS("RUS:Скрыть зависимости;ENG:Hide dependencies;"));

                line("<Table class=\"TabInfo\">");
                line("<tr class=\"Title\"><th>"+
                        app.NLS.NLS("RUS:Свойство;ENG:Property;")+"</th><th>"+
                        app.NLS.NLS("RUS:Исходное значение;ENG:Source value;")+"</th><th>"+
                        app.NLS.NLS("RUS:Текущее значение;ENG:Current value;")+"</th><th class=\"Switchable HC\">"+
                        app.NLS.NLS("RUS:Разм.;ENG:Size;")+"</th><th class=\"Switchable HC\">"+
                        app.NLS.NLS("RUS:Обр.;ENG:Get;")+"</th><th class=\"Switchable HC\">"+
                        app.NLS.NLS("RUS:Выч.;ENG:Сalc;")+"</th><th class=\"Switchable HC\">"+
                        app.NLS.NLS("RUS:Врем.;ENG:Time;")+"</th><th class=\"Switchable HC\">"+
                        app.NLS.NLS("RUS:SCN;ENG:SCN;")+"</th>"+
                        "<th class=\"Switchable Depends\">"+
                        app.NLS.NLS("RUS:Зависимости;ENG:Dependencies;")+"</th></tr>");
                for (String key:el.getSortedProps().keySet()){
                    if (LuiString.like(key,"Var%")){
                        line("<tr class=\"Switchable Variable\">");
                    }else {
                        line("<tr class=\"Switchable Property\">");
                    }
                    LuiAppProp p = el.properties.get(key);
                    // Local copies let the displayed values be replaced without touching the
                    // property.
                    String startedValue = p.startedValue, currentValue = p.currentValue;
                    line("<td>" + key + "</td>");
                    // скрытые значения не выводим
                    if ("Value".equals(key)&&
                        (el.properties.containsKey("CHANGING")) &&
                        (el.properties.get("CHANGING").currentValue.equals("H"))){
                        startedValue = "******";
                        currentValue = "******";
                    }
                    line("<td>" + LuiString.MaskXMLChars(
                            LuiParser.reMask(LuiString.NVL(startedValue,""))) + "</td>");
                    line("<td>" + LuiString.MaskXMLChars(LuiParser.reMask(currentValue)) + "</td>");
                    // Size uses the displayed value, so a masked Value reports the mask's length
                    // rather than the real one.
                    line("<td class=\"Switchable HC\">" +
                            LuiParser.reMask(LuiString.NVL(currentValue,"")).length() + "</td>");
                    line("<td class=\"Switchable HC\">" + p.statGet + "</td>");
                    line("<td class=\"Switchable HC\">" + p.statComp + "</td>");
                    line("<td class=\"Switchable HC\">" + p.statTime + "</td>");
                    if (p.recalculate == null) {
                        line("<td class=\"Switchable HC\"></td>");
                    } else {
                        line("<td class=\"Switchable HC\">" + LuiString.NVL(p.recalculate.toString(),"") + "</td>");
                    }
                    line("<td class=\"Switchable Depends\">"); //Зависимости свойства
                    di = 0;
                    for (LuiAppProp dp : p.depends.keySet()) {
                        if (di == 0) {
                            line(app.NLS.NLS("RUS:Определяет:;ENG:Define: ;")+"<br>");
                        }
                        di++;
                        line(dp.getGenesis4dmp() + "<br>");
                    }

                    di = 0;
                    for (LuiAppProp dp : p.dependsFrom.keySet()) {
                        if (di == 0) {
                            line(app.NLS.NLS("RUS:Зависит от:;ENG:Depends from: ;")+"<br>");
                        }
                        di++;
                        line(dp.getGenesis4dmp() + "<br>");
                    }
                    totalStatComp += p.statComp;
                    totalStatTime += p.statTime;
                    line("</td>");
                    line("</tr>");
                }
                line("<tr class=\"Switchable HC\"><td>"+app.NLS.NLS("RUS:Итого;ENG:Total;")+":</td>"+
                        "<td></td>"+
                        "<td></td>"+
                        "<td></td>"+
                        "<td></td>"+
                        "<td>" + totalStatComp + "</td>" +
                        "<td>" + totalStatTime + "</td>" +
                        "<td></td>" +
                        "<td class=\"Switchable Depends\"></td></tr>");
                line("</Table>");
                // Рекурсивно выводим дочерние элементы
                int[] childrenTotal = {0, 0};
                // The recursion lists this element's children, with an empty type, before its
                // block is closed, so they nest inside it. It ends only if the parent links form a
                // tree; an element that is its own ancestor would recurse without end.
                elements(pFrm,"",el.getCode(),
                        childrenTotal);
                // The local totals gather this element's own sum plus that of its whole subtree.
                allTotalStatComp+=totalStatComp+childrenTotal[0]; allTotalStatTime+=totalStatTime+childrenTotal[1];
                line("</div>"); //закрываем вывод элемента
                line("</div>"); //закрываем контейнер элемента
            }
        }
        // This line is written even when nothing matched, so a leaf element's recursive call
        // leaves a 'Calculations:0, Total time: 0' line inside that element's block.
        line("<div class=\"Switchable HC\">"+
                app.NLS.NLS("RUS:Вычислений;ENG:Calculations;")+":"+allTotalStatComp+
                ", "+app.NLS.NLS("RUS:Общее время;ENG:Total time;")+": "+allTotalStatTime+"</div>");

        // Closes the Hided div and the group container opened at the first match.
        if (cnt>0){
            line("</div>");// container начала выгрузки
            line("</div>");
        }
        // total is the caller's array: [0] calculations, [1] time
        total[0]+=allTotalStatComp; total[1]+=allTotalStatTime;
    }

    /**
     * Appends one line after rewriting markers: a newline becomes <BR>, [[[ and ]]] become a
     * Dynamic span, and [[ and ]] become a plain span. The triple forms go first; otherwise
     * [[[x]]] would become <span>[x</span>]. Property values pass through here too, so brackets
     * inside them also turn into spans.
     */
    private void line(String pString){
        content.append(pString.replace("\n","<BR>").replace("[[[","<span class=Dynamic>").replace("]]]","</span>").
                replace("[[","<span>").replace("]]","</span>"));
        content.append("\n");
    }
    /**
     * Emits a pair of buttons for one class code. The UnSwitch<code> div shows pTitleOn and calls
     * Set with +code; the Switchable <code> div shows pTitleOff and calls Set with -code. For
     * example, HC on InfoF1 passes '+HC' and '-HC'.
     */
    private void addSwitch(String pElementID,String pCode,String pTitleOn,String pTitleOff){
        line("<div class=\"Variables UnSwitch"+pCode+"\" onclick=\"Set($('" + pElementID + "'),'+"+pCode+"')\">" +
                pTitleOn + "</div>");
        line("<div class=\"Variables Switchable "+pCode+"\" onclick=\"Set($('" + pElementID + "'),'-"+pCode+"')\">" +
                pTitleOff + "</div>");
    }
}
