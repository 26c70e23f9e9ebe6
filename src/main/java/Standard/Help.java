/*
 * Builds an HTML help page that describes one application form and sends it out through the
 * application's command writer as a HELP group Info command. compute finds the form and reads a
 * help stylesheet from the metadata database. It then writes sections chosen by form type (LIST,
 * TREE, BLANK, MENU): technical details, columns, fields, menu items and actions, and the keyboard
 * and mouse functions common to that type. Apart from the stylesheet, output goes through line()
 * into the content buffer, which the recursive group walkers also fill. compute sets frm and every
 * helper reads it, so setContext must run first and helpers run only inside compute.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

import static LuiCollection.LuiString.Add_If_Not_Null;
import static LuiCollection.LuiString.Extract_Word;
import static LuiCollection.LuiString.MaskAncillaryChars;
import static LuiCollection.LuiString.NVL;
import static LuiCollection.LuiString.RTrim;
import static LuiCollection.LuiString.RemoveIco;
import static LuiCollection.LuiString.String2Integer;
import static LuiCollection.LuiString.Trim;
import static LuiCollection.LuiString.is_not_null;
import static LuiCollection.LuiString.is_null;
import static LuiCollection.LuiString.like;

/**
 * Implements the plugin entry points; only execute produces output, and it does so by calling
 * compute.
 */
public class Help implements LuiPlugin {
    /**
     * app persists from setContext across calls, while content and frm are replaced at the start
     * of every compute call and then shared by all private helpers.
     */
    LuiApplication app; StringBuilder content; LuiAppForm frm;
    /**
     * Stores the application that every other method dereferences at once, so this has to be
     * called before compute or execute.
     */
    @Override public void setContext(LuiApplication pContext) {
        this.app=pContext;
    }
    /**
     * Returns the whole HTML page as one string, with pString used as both window title and
     * heading. When no form can be resolved it returns an empty string, and an SQLException from
     * the stylesheet query propagates to the caller.
     */
    @Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException {
        frm=pProp.ownerObj.getForm();
        // When the property's owner has no form, falls back to the form registered under the
        // application's current FormID value; with neither there is nothing to describe.
        if (frm==null) {
            String curFrmID=app.getVal("FormID");
            if (app.forms.containsKey(curFrmID)) {
                frm=app.forms.get(curFrmID);
            } else {return "";}
        }
        // A fresh buffer on every call, so text from an earlier page never carries into this one;
        // line() and all helpers append to this same field.
        content=new StringBuilder(); line("<html>"); line("<head>");
        line("<title>"); line(pString); line("</title>");
        line("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
        String css=""; LuiDbConn lc=null;
        try {
            // Borrows a metadata connection tagged with the current locale, language, application,
            // session and user; the finally block hands it back to the pool whether or not the
            // query succeeds.
            lc=app.metaConnPool.GetFree(app.NLS.currentLang.locale,app.NLS.currentLang.code,app.code,app.getLuiSessionID(),app.getAppUser());
            // Asks the database function for the HELP_CSS application property in the current
            // language; the application code and language code are spliced into the SQL text as
            // quoted literals.
            css=lc.getSelectResult("select lui_f_get_application_property('"+app.code+"','HELP_CSS','"+app.NLS.currentLang.code+"')");
        } finally {
            if (lc!=null) {app.metaConnPool.SetFree(lc); lc=null;}
        }
        int p=css.indexOf("\r\n");
        // The stylesheet text is appended as is rather than through line(), so its newlines and
        // any bracket sequences stay unchanged.
        content.append(css);
        // All three links are rooted at the ApplicationURL property; the last one depends on the
        // current style, e.g. STYLE_CURRENT "blue" yields custom/blue-desktop.css after that
        // prefix.
        line("<link rel=\"stylesheet\" type=\"text/css\" href=\""+app.getProperty("ApplicationURL")+"resources/desktop/images/icons.css"+"\">");
        line("<link rel=\"stylesheet\" type=\"text/css\" href=\""+app.getProperty("ApplicationURL")+"custom/default-desktop.css"+"\">");
        line("<link rel=\"stylesheet\" type=\"text/css\" href=\""+app.getProperty("ApplicationURL")+"custom/"+app.getProperty("STYLE_CURRENT")+"-desktop.css"+"\">");
        line("</head>");
        line("<body>"); String ftype=frm.getType();
        // Turns the form type into a localized label; a type with no case here is printed as its
        // raw code.
        switch (ftype) {
            case "BLANK": ftype=app.NLS.NLS("RUS:Бланк;ENG:Blank;"); break;
            case "LIST": ftype=app.NLS.NLS("RUS:Список;ENG:List;"); break;
            case "MENU": ftype=app.NLS.NLS("RUS:Меню;ENG:Menu;"); break;
            case "CHART": ftype=app.NLS.NLS("RUS:Диаграмма;ENG:Chart;"); break;
            case "TREE": ftype=app.NLS.NLS("RUS:Дерево;ENG:Tree;");
                // A tree form whose RootFormID differs from its own FormID is labelled as a branch
                // instead of a whole tree.
                if (!frm.getVal("RootFormID").equals(frm.getFormID())) {ftype=app.NLS.NLS("RUS:Ветка;ENG:Tree branch;");}
                break;
        }
        // Form notes are read as a computed value and are themselves an NLS source string,
        // localized on the next line.
        String formNotes=GetVal("","FORM_NOTES");
        // pString is placed here unmasked, so any [[ ]] markers in the title are turned into spans
        // by line() like the rest of the page.
        line(ftype); line("<div class=\"Help_Title\">"+pString+"</div>"+app.NLS.NLS(formNotes));
        // Collapsible container keyed by the form ID; the two title divs call Hide and Show on the
        // same id, so those ids must stay equal to the container id.
        line("<div id=\"InParam-"+frm.getFormID()+"\" class=\"Container Hide\">");
        line("<div class=\"TitleShow\" onclick=\"Hide($('InParam-"+frm.getFormID()+"'))\">"+app.NLS.NLS("RUS:Техническая информация;ENG:Technical information;")+"</div>");
        line("<div class=\"TitleHidden\" onclick=\"Show($('InParam-"+frm.getFormID()+"'))\">"+app.NLS.NLS("RUS:Отобразить техническую информацию;ENG:Show technical information;")+"</div>");
        line("<div class=\"Hided\">");
        // TransitParam holds the parameters given explicitly when the form was opened; the
        // input-parameter table appears only when it is non-empty.
        String trpar=frm.getVal("TransitParam");
        if (is_not_null(trpar)) {
            line("<div class=\"Title\">"+app.NLS.NLS("RUS:Входные параметры;ENG:Input parameters;")+"</div>");
            line("(Явно указанные при вызове параметры)");
            line("<table class=\"TabInfo\">");
            line("<tr class=\"Title\"><th>"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Значение;ENG:Value;")+"</th><th>"+app.NLS.NLS("RUS:Пояснения;ENG:Description;")+"</th></tr>");
            // Parsed into a key/value collection; each key is also looked up as a form element to
            // describe it, preferring its Name property over DESCRIPTION.
            LuiCollection_2 trparcol=new LuiCollection_2(trpar);
            for (String pc:trparcol.keySet()) {
                line("<tr>");
                    line("<td>"+LuiParser.reMask(pc)+"</td>");
                    line("<td>"+LuiParser.reMask(trparcol.get(pc))+"</td>");
                    line("<td>"+LuiParser.reMask(NVL(frm.elements.get(pc).getProperty("Name"),frm.elements.get(pc).getProperty("DESCRIPTION")))+"</td>");
                line("</tr>");
            }
            line("</table>");
        }
        line("<div class=\"Title\">"+app.NLS.NLS("RUS:Техническая информация;ENG:Technical information;")+"</div>");
        line("<table class=\"TabInfo\">");
            line("<tr><th>"+app.NLS.NLS("RUS:Идентификатор экземпляра формы в памяти сервера;ENG:The ID of the form instance in memory on the server;")+"</th><td>"+frm.getFormID()+"</td></tr>");
            line("<tr><th>"+app.NLS.NLS("RUS:Код формы (для прав);ENG:Form code for access control;")+"</th><td>"+frm.getCode()+"</td></tr>");
            // Metadata code, configuration code and configuration name rows are written only when
            // the form has a MetadataCode property.
            if (is_not_null(frm.getProperty("MetadataCode"))) {
                line("<tr><th>"+app.NLS.NLS("RUS:Код метаданных;ENG:Form code in database;")+"</th><td>"+LuiParser.reMask(frm.getProperty("MetadataCode"))+"</td></tr>");
                line("<tr><th>"+app.NLS.NLS("RUS:Код конфигурации;ENG:Cofiguration code;")+"</th><td>"+LuiParser.reMask(frm.getProperty("ConfigCode"))+"</td></tr>");
                line("<tr><th>"+app.NLS.NLS("RUS:Название конфигурации;ENG:Cofiguration name;")+"</th><td>"+LuiParser.reMask(frm.getProperty("ConfigName"))+"</td></tr>");
                String usrconf=frm.getVal("UserConfigurationName");
                if (is_not_null(usrconf)) {
                    line("<tr><th>"+app.NLS.NLS("RUS:Название конфигурации;ENG:Cofiguration name;")+"</th><td>"+LuiParser.reMask(usrconf)+"</td></tr>");
                }
            }
        line("</table>");
        // Lists and trees also show the keys held in checkRows. The heading reads marked or
        // unmarked depending on whether Inversion is Y.
        if ((frm.getType().equals("LIST"))||(frm.getType().equals("TREE"))) {
            line("<div class=\"Title\">");
            if (frm.getVal("Inversion").equals("Y")) {line(app.NLS.NLS("RUS:Разотмеченные ;ENG:Unmarket ;"));}
            else {line(app.NLS.NLS("RUS:Отмеченные ;ENG:Market ;"));}
            switch (frm.getType()) {
                case "LIST": line(app.NLS.NLS("RUS:строки;ENG:rows;")); break;
                case "TREE": line(app.NLS.NLS("RUS:узлы;ENG:nodes;")); break;
                default: line(app.NLS.NLS("RUS:элементы;ENG:elements;")); break;
            }
            line("</div>");
            line("<table class=\"TabInfo\">");
                line("<tr class=\"Title\">");
                    line("<th>"+app.NLS.NLS("RUS:Значения ключей;ENG:Key values;")+"</th>");
                line("</tr>");
                // Each key of checkRows is itself a key collection, and its toString text is
                // written unmasked as one row per entry.
                for (LuiCollection_2 kv:frm.checkRows.keySet()) {
                    line("<tr><td>"+kv.toString()+"</td></tr>");
                }
            line("</table>");
        }
        line("</div>");
        line("</div>");
        if ("CHART".equals(frm.getType())) {
            for (int i=0; i<frm.elements.size(); i++) {
                LuiAppElement el=frm.elSort(i);
                if ((el.getType().equals("ACTION"))&&(!like(el.getCode(),"SYSMENU$%"))) {
                }
            }
        }
        // List help has two containers, columns and actions, and each is followed by its switch
        // controls.
        if ("LIST".equals(frm.getType())) {
            line("<div id=\"Cols-"+frm.getFormID()+"\" class=\"Container\">");
            line("<div class=\"Title\">"+app.NLS.NLS("RUS:Столбцы списка;ENG:List columns;")+"</div>");
            line("<table class=\"TabInfo\">");
            line("<tr class=\"Title\"><th class=\"Switchable Code\">"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Заголовок;ENG:Header;")+"</th><th>"+app.NLS.NLS("RUS:Описание;ENG:Description;")+"</th></tr>");
                // Returns how many written columns have Width 0; those rows carry the HC class.
                int cnt=help4groupOfList("Form");
            line("</table>");
            // The HC switch is offered only when at least one zero-width column was written, while
            // the Code switch is always added.
            if (cnt>0) {addSwitch("Cols-"+frm.getFormID(),"HC",app.NLS.NLS("RUS:Отобразить невидимые столбцы Списка;ENG:Show invisible columns;"),app.NLS.NLS("RUS:Скрыть невидимые столбцы;ENG:Hide invisible columns"));}
            addSwitch("Cols-"+frm.getFormID(),"Code",app.NLS.NLS("RUS:Отобразить коды столбцов;ENG:Show column codes;"),app.NLS.NLS("RUS:Скрыть коды столбцов;ENG:Hide column codes;"));
            line("</div>");
            line("<div id=\"Act-"+frm.getFormID()+"\" class=\"Container\">");
            line("<div class=\"Title\">Действия списка</div>");
            line("<table class=\"TabInfo\">");
            line("<tr class=\"Title\"><th class=\"Switchable Code\">"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Название;ENG:Name;")+"</th><th>"+app.NLS.NLS("RUS:Область применения;ENG:Usage area;")+"</th><th>"+app.NLS.NLS("RUS:Способ активации;ENG:How to execute;")+"</th><th>"+app.NLS.NLS("RUS:Описание;ENG:Description;")+"</th></tr>");
            // Reused from here on to count the actions that are not currently active.
            cnt=0;
            for (int i=0; i<frm.elements.size(); i++) {
                LuiAppElement el=frm.elSort(i);
                // Leaves out system menu, column menu and QBE item actions; system menu actions
                // are listed later under common functions.
                if ((el.getType().equals("ACTION"))&&(!like(el.getCode(),"SYSMENU$%"))&&(!like(el.getCode(),"COLMENU$%"))&&(!like(el.getCode(),"QBE$ITEM%"))) {
                    // Reads ACTIVE in START mode (getNonCompValue). An action set to N there is
                    // omitted entirely, while one that is merely inactive now is still listed.
                    if (GetVal(el.getCode(),"ACTIVE","START","").equals("N")) {continue;}
                    String TStr="";
                    // An action for which isActionActive is false gets the Switchable HC classes
                    // and counts toward offering the HC switch.
                    if (!el.isActionActive()) {cnt++; TStr=" class=\"Switchable HC\"";}
                    line("<tr"+TStr+"><th class=\"Switchable Code NoWrap\">"+MaskAncillaryChars(el.getCode())+"</th>");
                    line("<td class=\"NoWrap\">"+MaskAncillaryChars(GetVal(el.getCode(),"PROMPT"))+"</td>");
                    // Form-level actions report their scope from the computed ACTIVE value. TStr
                    // is cleared so that the double-click hint further down falls back to the
                    // Enter-key wording.
                    if (el.getParent().equals("Form")) {
                        TStr="";
                        switch (GetVal(el.getCode(),"ACTIVE")) {
                            case "Y": line("<td>"+app.NLS.NLS("RUS:Весь список;ENG:List;")+"</td>"); break;
                            case "EXIST": line("<td>"+app.NLS.NLS("RUS:Строка списка;ENG:Row;")+"</td>"); break;
                            default: line("<td>"+app.NLS.NLS("RUS:Недоступно;ENG:Unavailable;")+"</td>"); break;
                        }
                    } else {
                        // Wraps the parent's caption in guillemets when there is one, and falls
                        // back to the raw parent code otherwise. Example: caption "Price" gives
                        // "&laquo;Price&raquo;". The value is reused below as the location suffix
                        // in the double-click hint.
                        TStr=NVL(Add_If_Not_Null(GetVal(el.getParent(),"CAPTION"),"&laquo;","&raquo;"),el.getParent());
                        line("<td>"+app.NLS.NLS("RUS:Ячейка столбца ;ENG:Cell ;")+TStr+"</td>");
                        // From here TStr is the location phrase, e.g. "at cell of «Price»", which
                        // later replaces the Enter-key suffix in the double-click hint.
                        TStr=app.NLS.NLS("RUS:в ячейке столбца ;ENG:at cell of ;")+TStr;
                    }
                    line("<td class=\"NoWrap\">");
                    String atext="";
                    // DISPLAY Y or EXIST with a prompt means a single local menu item, and an
                    // empty value or N means none. Any other value is described as several menu
                    // items.
                    switch (GetVal(el.getCode(),"DISPLAY")) {
                        case "Y": case "EXIST":
                            if (is_not_null(GetVal(el.getCode(),"PROMPT"))) {atext=app.NLS.NLS("RUS:Пункт локального меню;ENG:Local menu item;")+"<br>";}
                            break;
                        case "": case "N": break;
                        default: atext=app.NLS.NLS("RUS:Пункты локального меню;ENG:Local menu items;")+"<br>"; break;
                    }
                    // An icon replaces, rather than extends, the menu text built above. Its
                    // position is the top toolbar when the action belongs to the form and the cell
                    // for any other parent.
                    if (is_not_null(GetVal(el.getCode(),"ICON"))) {
                        atext=app.NLS.NLS("RUS:Иконка;ENG:Icon;")+" "+ico(GetVal(el.getCode(),"ICON"))+" ";
                        switch (el.getParent()) {
                            case "Form": atext=atext+app.NLS.NLS("RUS:в верхней панели инструментов;ENG:in the top toolbar;"); break;
                            // Item has no wording of its own and falls through to the cell text.
                            case "Item":
                            default: atext=atext+app.NLS.NLS("RUS:в ячейке;ENG:in the cell;");
                        }
                        atext=atext+"<br>";
                    }
                    // The button caption and the role keys are appended one after another, so an
                    // action whose ROLE contains both DBLCLICK and ADD lists both an Enter line
                    // and an F6 line.
                    if (is_not_null(GetVal(el.getCode(),"BUTTON"))) {atext=atext+app.NLS.NLS("RUS:Кнопка;ENG:Button;")+" &laquo;"+GetVal(el.getCode(),"BUTTON")+"&raquo;<br>";}
                    if (like(GetVal(el.getCode(),"ROLE"),"%DBLCLICK%")) {atext=atext+app.NLS.NLS("RUS:Клавиша;ENG:Key;")+" &laquo;Enter&raquo;<br>";}
                    if (like(GetVal(el.getCode(),"ROLE"),"%ADD%"))      {atext=atext+app.NLS.NLS("RUS:Клавиша;ENG:Key;")+" &laquo;F6&raquo;<br>";}
                    if (like(GetVal(el.getCode(),"ROLE"),"%DELETE%"))   {atext=atext+app.NLS.NLS("RUS:Клавиша;ENG:Key;")+" &laquo;Shift+F6&raquo;<br>";}
                    if (like(GetVal(el.getCode(),"ROLE"),"%CANCEL%"))   {atext=atext+app.NLS.NLS("RUS:Клавиша;ENG:Key;")+" &laquo;Esc&raquo;<br>";}
                    line(atext+"</td>");
                    atext="";
                    // Only APPLY_TO PROGRESS adds a multi-row note; any other value leaves atext
                    // empty.
                    switch (GetVal(el.getCode(),"APPLY_TO")) {
                        case "PROGRESS": atext=app.NLS.NLS("RUS:Действие может применяться к нескольким [[выделенным]] записям;ENG:The action can be applied to multiple [[marked]] rows;"); break;
                    }
                    // The description is built in this order: the explanation, which ifExist drops
                    // when all its words already appear in the prompt, then the action notes, then
                    // the apply-to note, each joined by MergeText.
                    atext=MergeText(MergeText(ifExist(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"EXPLANATION")),GetVal(el.getCode(),"ACTION_NOTES")),atext);
                    String role=GetVal(el.getCode(),"ROLE");
                    // For a cell action the suffix is the location phrase kept in TStr. For a form
                    // action TStr is empty, so NVL supplies the Enter-key wording instead.
                    if (like(role,"%DBLCLICK%")) {atext=MergeText(atext,app.NLS.NLS("RUS:Для быстрого выполнения действия можно сделать [[двойной щелчок мышью]];ENG:To perform an action quickly, you can do [[doubleclick]];")+" "+NVL(TStr,app.NLS.NLS("RUS:или нажать клавишу [[Enter]];ENG:or press [[Enter]] key;")));}
                    if (like(role,"%ADD%"))      {atext=MergeText(atext,app.NLS.NLS("RUS:Для быстрого выполнения действия можно нажать клавишу [[F6]];ENG:To perform an action quickly, you can press [[F6]] key;"));}
                    if (like(role,"%DELETE%"))   {atext=MergeText(atext,app.NLS.NLS("RUS:Для быстрого выполнения действия можно нажать клавишу [[Shift+F6]];ENG:To perform an action quickly, you can press [[Shift+F6]] key;"));}
                    if (like(role,"%CLOSE%"))    {atext=MergeText(atext,app.NLS.NLS("RUS:Служебное действие при закрытии списка;ENG:Service action when list closing;"));}
                    if (like(role,"%AUTO%"))     {atext=MergeText(atext,app.NLS.NLS("RUS:Служебное действие для отображения детальных форм при навигации по строкам списка;ENG:Service action to display detailed forms when navigating through the list rows;"));}
                    if (like(role,"%POSTEDIT%")) {atext=MergeText(atext,app.NLS.NLS("RUS:Служебное действие для обработки изменения пользователем данных в ячейке списка;ENG:Service action to handle user changes to data in a list cell;"));}
                    // Form-level actions with an icon also get a note about the toolbar button.
                    if ((is_not_null(GetVal(el.getCode(),"ICON")))&&(el.getParent().equals("Form"))) {atext=MergeText(atext,app.NLS.NLS("RUS:Действие может активизироваться [[кнопкой]] на панели инструментов;ENG:The action can be activated [[button]] on the toolbar;"));}
                    // A closing period is merged in, then trailing whitespace is trimmed and
                    // special characters are masked before the cell is written.
                    atext=MergeText(atext,".");
                    atext=RTrim(atext);
                    atext=MaskAncillaryChars(atext);
                    atext="<td>"+atext+"</td>";
                    line(atext);
                }
            }
            line("</table>");
            if (cnt>0) {addSwitch("Act-"+frm.getFormID(),"HC",app.NLS.NLS("RUS:Отобразить недоступные действия списка;ENG:Show unavailable actions;"),app.NLS.NLS("RUS:Скрыть недоступные действия;ENG:Hide unavailable actions;"));}
            addSwitch("Act-"+frm.getFormID(),"Code",app.NLS.NLS("RUS:Отобразить коды действий;ENG:Show action codes;"),app.NLS.NLS("RUS:Скрыть коды действий;ENG:Hide action codes;"));
            line("</div>");
        }
        // Menu items are written recursively, starting at the form level with no indent.
        if ("MENU".equals(frm.getType())) {
            line("<div id=\"Fields-"+frm.getFormID()+"\" class=\"Container\">");
            line("<div class=\"Title\">"+app.NLS.NLS("RUS:Пункты меню;ENG:Menu items;")+"</div>");
            line("<table class=\"TabInfo\">");
        line("<tr class=\"Title\"><th class=\"Switchable Code\">"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Иконка;ENG:Icon;")+"</th><th>"+app.NLS.NLS("RUS:Название;ENG:Name;")+"</th><th>"+app.NLS.NLS("RUS:Способ выполнения;ENG:How execute;")+"</th><th>"+app.NLS.NLS("RUS:Описание;ENG:Description;")+"</th></tr>");
            help4groupOfMenu("Form","");
        line("</table>");
        addSwitch("Fields-"+frm.getFormID(),"Code",app.NLS.NLS("RUS:Отобразить коды;ENG:Show codes;"),app.NLS.NLS("RUS:Скрыть коды полей;ENG:Hide field codes;"));
        line("</div>");
        }
        // Blank forms list their fields organised by the group tree, followed by their displayed
        // actions.
        if ("BLANK".equals(frm.getType())) {
            line("<div id=\"Fields-"+frm.getFormID()+"\" class=\"Container\">");
            line("<div class=\"Title\">"+app.NLS.NLS("RUS:Поля бланка;ENG:Form fields;")+"</div>");
            line("<table class=\"TabInfo\">");
            line("<tr class=\"Title\"><th class=\"Switchable Code\">"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Группа;ENG:Group;")+"</th><th>"+app.NLS.NLS("RUS:Подпись;ENG:Prompt;")+"</th><th>"+app.NLS.NLS("RUS:Способ редактирования;ENG:Edit mode;")+"</th><th>"+app.NLS.NLS("RUS:Описание;ENG:Description;")+"</th></tr>");
            // Walks groups depth-first from the form level, so the fields of a nested group appear
            // where that group falls in element order.
            help4groupOfBlank("Form");
            line("</table>");
            addSwitch("Fields-"+frm.getFormID(),"Code",app.NLS.NLS("RUS:Отобразить коды полей;ENG:Show field codes;"),app.NLS.NLS("RUS:Скрыть коды полей;ENG:Hide field codes;"));
            line("</div>");
            line("<div id=\"Actions-"+frm.getFormID()+"\" class=\"Container\">");
            line("<div class=\"Title\">"+app.NLS.NLS("RUS:Действия бланка;ENG:Form actions;")+"</div>");
            line("<table class=\"TabInfo\">");
            line("<tr class=\"Title\"><th class=\"Switchable Code\">"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Название;ENG:Name;")+"</th><th>"+app.NLS.NLS("RUS:Способ активации;ENG:How to execute;")+"</th><th>"+app.NLS.NLS("RUS:Описание;ENG:Description;")+"</th></tr>");
            String atext="";
            for (int i=0; i<frm.elements.size(); i++) {
                LuiAppElement el=frm.elSort(i);
                // Only actions with computed DISPLAY Y qualify. Actions attached to a field are
                // skipped when that field has ForNLSSupport set, which matches help4groupOfBlank
                // leaving such fields out of the field table.
                if ((el.getType().equals("ACTION"))&&
                    (!like(el.getCode(),"SYSMENU$%"))&&
                    ((GetVal(el.getCode(),"DISPLAY").equals("Y")))&&
                    (!(GetVal(el.getParent(),"EType").equals("FIELD"))||(!is_not_null(GetVal(el.getParent(),"ForNLSSupport"))))) {
                    line("<tr>");
                        line("<td class=\"Switchable Code NoWrap\">"+MaskAncillaryChars(el.getCode())+"</td>");
                        line("<td class=\"NoWrap\">"+MaskAncillaryChars(NVL(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"Name")))+"</td>");
                        line("<td>");
                            // The # is a placeholder for the group suffix, filled in when the cell
                            // is written; e.g. prompt Save in group General yields «Save» in the
                            // group General. A field-level action with a prompt replaces this with
                            // the field's local-menu wording.
                            atext=app.NLS.NLS("RUS:Кнопка ;ENG:Button ;")+"&laquo;"+GetVal(el.getCode(),"PROMPT")+"&raquo;#<br>";
                            if ((GetVal(el.getParent(),"EType").equals("FIELD"))&&(is_not_null(GetVal(el.getCode(),"PROMPT")))) {atext=app.NLS.NLS("RUS:Локальное меню в поле ;ENG:Local menu for field ;")+"&laquo;"+NVL(GetVal(el.getParent(),"PROMPT"),GetVal(el.getParent(),"Name"))+"&raquo;#<br>";}
                            if (like(GetVal(el.getCode(),"ROLE"),"%DBLCLICK%")) {atext=atext+app.NLS.NLS("RUS:Клавиша;ENG:Key;")+" Enter<br>";}
                            String GName="";
                            // Actions attached directly to the form get no suffix, so their
                            // placeholder is simply removed.
                            if (!"Form".equals(el.getParent())) {
                                GName=NVL(GetVal(el.getParent(),"TITLE"),GetVal(el.getParent(),"Name"));
                                GName=app.NLS.NLS("RUS: в группе ;ENG: in the group ;")+GName;
                            }
                        line(atext.replace("#",GName)+"</td>");
                        String role=GetVal(el.getCode(),"ROLE");
                        // Role notes overwrite one another instead of merging. If ROLE contains
                        // both DBLCLICK and MATCH, only the MATCH text with the PATTERN in [[ ]]
                        // survives.
                        atext="";
                        if (like(role,"%DBLCLICK%")) {atext=app.NLS.NLS("RUS:Действие выполняется при нажатии [[Enter]];ENG:The action is performed by pressing [[Enter]] key;");}
                        if (like(role,"%CLOSE%")) {atext=app.NLS.NLS("RUS:Технологическое действие, выполняющееся при закрытии бланка;ENG:Service action is performed when form closing;");}
                        if (like(role,"%MATCH%")) {atext=app.NLS.NLS("RUS:Действие выполняется в случае соответствия значения в поле шаблону;ENG:The action is performed if the value in the field matches the template;")+" [["+GetVal(el.getCode(),"PATTERN")+"]]";}
                        atext=MergeText(MergeText(ifExist(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"EXPLANATION")),GetVal(el.getCode(),"ACTION_NOTES")),atext);
                        atext=MaskAncillaryChars(atext);
                        line("<td>"+atext+"</td>");
                    line("</tr>");
                }
            }
            line("</table>");
            addSwitch("Actions-"+frm.getFormID(),"Code",app.NLS.NLS("RUS:Отобразить коды действий;ENG:Show action codes;"),app.NLS.NLS("RUS:Скрыть коды действий;ENG:Hide action codes;"));
            line("</div>");
        }
        // Tree help lists only actions attached directly to the form, skipping system and column
        // menu actions and any with START-mode ACTIVE N.
        if ("TREE".equals(frm.getType())) {
            line("<div id=\"Actions-"+frm.getFormID()+"\" class=\"Container\">");
            line("<div class=\"Title\">"+app.NLS.NLS("RUS:Действия с узлами;ENG:Node actions;")+"</div>");
            line("<table class=\"TabInfo\">");
            line("<tr class=\"Title\"><th class=\"Switchable Code\">"+app.NLS.NLS("RUS:Код;ENG:Code;")+"</th><th>"+app.NLS.NLS("RUS:Название;ENG:Name;")+"</th><th>"+app.NLS.NLS("RUS:Способ активации;ENG:How to execute;")+"</th><th>"+app.NLS.NLS("RUS:Описание;ENG:Description;")+"</th></tr>");
            for (int i=0; i<frm.elements.size(); i++) {
                LuiAppElement el=frm.elSort(i);
                if ((el.getType().equals("ACTION"))&&(!like(el.getCode(),"SYSMENU$%"))&&(!like(el.getCode(),"COLMENU$%"))) {
                    if (!el.getParent().equals("Form")) {continue;}
                    if (GetVal(el.getCode(),"ACTIVE","START","").equals("N")) {continue;}
                    line("<tr>");
                        line("<td class=\"Switchable Code NoWrap\">"+MaskAncillaryChars(el.getCode())+"</td>");
                        line("<td class=\"NoWrap\">"+MaskAncillaryChars(NVL(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"Name")))+"</td>");
                        line("<td>");
                        String atext="";
                        // Navigation actions are described as running while moving between nodes.
                        // Otherwise an action with a prompt, and with START-mode DISPLAY other
                        // than N, is a local menu entry.
                        if (like(GetVal(el.getCode(),"ROLE"),"%AUTO")) {
                            atext=app.NLS.NLS("RUS:При навигации по узлам;ENG:When you navigate through the nodes;")+"<br>";
                        } else {
                            if ((!"N".equals(GetVal(el.getCode(),"DISPLAY","START","")))&&(is_not_null(GetVal(el.getCode(),"PROMPT")))) {atext=app.NLS.NLS("RUS:Локальное меню;ENG:Local menu;")+"<br>";}
                        }
                        // A double-click role replaces whatever activation text was set above.
                        if (like(GetVal(el.getCode(),"ROLE"),"%DBLCLICK%")) {atext=app.NLS.NLS("RUS:Клавиша Enter или двойной щелчок левой кнопкой мыши на узле;ENG:Enter key or double-click the left mouse button on the node;")+"<br>";}
                        line(atext+"</td>");
                        // The explanation is kept only when it adds words beyond the prompt, then
                        // merged with the action notes.
                        line("<td>"+MaskAncillaryChars(MergeText(ifExist(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"EXPLANATION")),GetVal(el.getCode(),"ACTION_NOTES")))+"</td>");
                    line("</tr>");
                }
            }
            line("</table>");
            addSwitch("Actions-"+frm.getFormID(),"Code",app.NLS.NLS("RUS:Отобразить коды действий;ENG:Show action codes;"),app.NLS.NLS("RUS:Скрыть коды действий;ENG:Hide action codes;"));
            line("</div>");
        }
        // Common-functions container, collapsible like the technical one, with a heading chosen by
        // form type; MENU and CHART forms get an empty heading line.
        line("<div id=\"Common-"+frm.getFormID()+"\" class=\"Container Hide\">");
        line("<div class=\"TitleShow\" onclick=\"Hide($('Common-"+frm.getFormID()+"'))\">"+app.NLS.NLS("RUS:Общая функциональность;ENG:Common functions;")+"</div>");
        line("<div class=\"TitleHidden\" onclick=\"Show($('Common-"+frm.getFormID()+"'))\">"+app.NLS.NLS("RUS:Отобразить общую функциональность;ENG:Show common functions;")+"</div>");
        line("<div class=\"Hided\">");
            String frmtype="";
            switch (frm.getType()) {
                case "LIST": frmtype=app.NLS.NLS("RUS:Действия, возможные в каждом cписке;ENG:Functions available in any list;"); break;
                case "BLANK": frmtype=app.NLS.NLS("RUS:Действия, возможные в каждом бланке;ENG:Functions available in any blank;"); break;
                case "TREE": frmtype=app.NLS.NLS("RUS:Действия, возможные в каждом дереве;ENG:Functions available in any tree;");  break;
            }
            line(frmtype);
            line("<table class=\"TabInfo\">");
            if ("LIST".equals(frm.getType())) {
                // Each NLS source string holds a complete table row for each language, so the
                // markup is repeated in every variant and has to stay well formed in each.
                line(app.NLS.NLS("RUS:<tr><th>Щелчок левой кнопкой мыши на ячейке</th><td>Сделать строку и ячейку в позиции курсора текущей (контекстной)</td></tr>;ENG:<tr><th>Click with the left mouse button in the cell</th><td>Make the row and the cell at the cursor position of the current (context)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Стрелка вверх]]</th><td>Сделать текущей предыдущую строку (выше на одну той, что текущая сейчас)</td></tr>;ENG:<tr><th>Key [[UpArrow]]</th><td>Make the current previous row (one higher than the current one)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Стрелка вниз]]</th><td>Сделать текущей следующую строку (ниже на одну той, что текущая сейчас)</td></tr>;ENG:<tr><th>Key [[DownArrow]]</th><td>Make the current one the next line (below the one that the current now)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Tab]]</th><td>Сделать текущей следующую ячейку (правее той, что текущая сейчас)</td></tr>;ENG:<tr><th>Key [[Tab]]</th><td>Make the current next cell (to the right of the current one)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Shift-Tab]]</th><td>Сделать текущей предыдущую ячейку (левее той, что текущая сейчас)</td></tr>;ENG:<tr><th>Key [[Shift-Tab]]</th><td>make the current previous cell (to the left of the current one)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[PageUp]]</th><td>Сделать текущей строку на несколько строк выше той, что текущая сейчас (листание страницы вверх)</td></tr>;ENG:<tr><th>Key [[Page Up]]</th><td>Make the current row a few rows higher than the current one (page up)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[PageDown]]</th><td>Сделать текущей строку на несколько строк ниже той, что текущая сейчас (листание страницы вниз)</td></tr>;ENG:<tr><th>Key [[PageDown]]</th><td>Make the current row a few rows below the current one (page down)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Enter]] или Двойной щелчок мышью</th><td>Выполнение первого по порядку, возможного в настоящий момент типового действия для текущей строки (и текущего поля)</td></tr>;ENG:<tr><th>Key [[Enter]] or Double clicking with the mouse</th><td>implementation of the first order, is possible in the present model the actions for the current row (and current field)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Insert]]</th><td>Выполнение первого по порядку, возможного в настоящий момент действия [[Добавления]]</td></tr>;ENG:<tr><th>Press [[Insert]]</th><td>to Execute the first in order that is currently possible [Add]]</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Delete]]</th><td>Выполнение первого по порядку, возможного в настоящий момент действия [[Удаления]]</td></tr>;ENG:<tr><th>Key [[Delete]]</th><td>Implementation of the first order, it is possible to currently [[Remove]]</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Щелчок правой кнопкой мыши или [[Alt-X]]в ячейке Списка</th><td>Отображение списка действий, применимых в настоящий момент ко всему списку, к текущей строке и текущей ячейке в этой строке (локальное меню)</td></tr>;ENG:<tr><th>Right-click in List cell or key [[Alt-X]]</th><td>Display a list of actions that are currently applicable to the entire list, the current row, and the current cell in that row (local menu)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Щелчок левой кнопкой мыши на заголовке столбца</th><td>Вызов меню для действий со столбцами (изменение порядка сортировки и перемещения столбца из группы в группу)</td></tr>;ENG:<tr><th>Left-click on the column header</th><td>Open the menu for column actions (changing the sort order and moving a column from group to group)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Щелчок правой кнопкой мыши на заголовке столбца</th><td>Вызов меню для изменения перечня видимых столбцов и перемещения их между группами</td></tr>;ENG:<tr><th>Right-click on the column header</th><td>Open the menu to change the list of visible columns and move them between groups</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Перемещение мышью границы столбцов</th><td>Изменение ширины столбца слева</td></tr>;ENG:<tr><th>Move the column border </th><td>To change the column width on the left</td></tr>;"));
                // The multi-select instructions are omitted when SelectionMode is None.
                if (!frm.getProperty("SelectionMode").equals("None")) {
                    line(app.NLS.NLS("RUS:<tr><th>Щелчок левой кнопкой мыши на иконке слева от заголовка первого столбца</th><td>Вкл/Откл режим множественного выделения строк для действий над несколькими выделенными строками</td></tr>;ENG:<tr><th>Left-click on the icon to the left of the first column header</th><td>On/Off multiple selection mode to operate on multiple selected rows</td></tr>;"));
                    line(app.NLS.NLS("RUS:<tr><th>Щелчок правой кнопкой мыши на иконке слева от заголовка первого столбца в режиме множественного выделения строк</th><td>Вызов локального меню для массовых действий с отмеченными строками (Выделить всё, Инверсия, Снять выделения)</td></tr>;ENG:<tr><th>Right-Click on the icon to the left of the title of the first column in the multiple selection mode of rows</th><td>Call the local menu for mass mark actions (Mark all, Invert, Unmark all)</td></tr>;"));
                }
                // ico() is spliced into the NLS source before a language is chosen, so both
                // variants carry the same icon div.
                line(app.NLS.NLS("RUS:<tr><th>Иконка "+ico("QBE")+" или клавиша [[F7]]</th><td>Переход списка в режим ввода условий отбора по образцам (QBE)</td></tr>;ENG:<tr><th>Icon "+ico("QBE")+" or [[F7]] key</th><td>Switch on mode of input criteria to select rows (QueryByExample)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Иконка "+ico("refresh")+" или клавиша [[F8]]</th><td>Обновить список отображаемых строк из БД. Выполнить запрос по условиям отбора, указанным в режиме QBE</td></tr>;ENG:<tr><th>Icon "+ico("refresh")+" or [[F8]] key</th><td>Refresh the list of displayed rows from the database. Execute the query according to the criteria specified in the QBE mode</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[F9]] в режиме QBE</th><td>Отображение наиболее типичных значений текущего поля (если таковые есть) с возможностью вставки в поле выбранного значения</td></tr>;ENG:<tr><th>Key [[F9]]] in the QBE mode </th><td>displays the most typical values of the current field (if any) with the possibility to insert them into the field of the selected value</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Enter]] или двойной клик в ячейке в режиме QBE</th><td>Ввод критерия поиска в специальном бланке</td></tr>;ENG:<tr><th>Key [[Enter]]] or double click in the QBE mode</th><td>Call special blank to input criteria</td></tr>;"));
            }
            if ("BLANK".equals(frm.getType())) {
                line(app.NLS.NLS("RUS:<tr><th>Щелчок правой кнопкой мыши на поле ввода</th><td>Отображение локального меню действий для текущего поля</td></tr>;ENG:<tr><th>Right-click on the input field</th><td>Displays the local action menu for the current field</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Иконка "+ico("LOV")+" справа от поля или клавиша [[F9]]</th><td>Вызов списка с возможными или наиболее типичными значениями ([[LOV]] - List of values)</td></tr>;ENG:<tr><th>Icon "+ico("LOV")+" on the right of field or [[F9]] key</th><td>List of possible or common values ([[LOV]] - List of values)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Иконка "+ico("Calendar")+" справа от поля или клавиша [[F9]]</th><td>Вызов календаря</td></tr>;ENG:<tr><th>Icon "+ico("Calendar")+" on the right of field or [[F9]] key</th><td>Calendar for date(time) input</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Иконка "+ico("DropDown")+" справа от поля или клавиша [[F9]]</th><td>Выпадающий список возможных значений</td></tr>;ENG:<tr><th>Icon "+ico("DropDown")+" on the right of field or [[F9]] key</th><td>Drop-down list of possible values</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[F4]]</th><td>Заполнить нетронутые поля значениями из предыдущего бланка (\"копирование\" для ускорения ввода множества похожих данных)</td></tr>;ENG:<tr><th>[[F4]] key</th><td>Fill empty fields with values from the previous form (\"copy\" to speed up the input of many similar data)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Tab]]</th><td>Перемещение курсора на следующее поле или следующую кнопку</td></tr>;ENG:<tr><th>[[Tab]] key</th><td>Move cursor to next field or next button</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Клавиша [[Shift-Tab]]</th><td>Перемещение курсора на предыдущее поле или предыдущую кнопку</td></tr>;ENG:<tr><th>[[Shift-Tab]] key</th><td>Move cursor to previous field or button</td></tr>;"));
            }
            // Trees and menus share the node instructions.
            if ("TREE".equals(frm.getType())||"MENU".equals(frm.getType())) {
                line(app.NLS.NLS("RUS:<tr><th>Щелчок левой кнопкой мыши на узле</th><td>Сделать узел текущим (контекстным)</td></tr>;ENG:<tr><th>Click with the left mouse button on the node</th><td>Make the current node (context)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Щелчок правой кнопкой мыши на узле или [[Alt-X]]</th><td>Отображение списка действий, применимых в настоящий момент к текущему узлу (локальное меню)</td></tr>;ENG:<tr><th>Right-click a node or [[Alt-X]]</th><td>Displays a list of actions currently applicable to the current node (local menu)</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Щелчок левой кнопкой мыши на узле при нажатой клавише [[Ctrl]]</th><td>Переход уровня в режим многоузлового выделения</td></tr>;ENG:<tr><th>Left-click on the node while pressing [[Ctrl]]</th><td>Switch the tree level to multi-node selection mode</td></tr>;"));
                line(app.NLS.NLS("RUS:<tr><th>Щелчок правой кнопкой мыши на выделенном узле</th><td>Отображение списка действий, применимых в настоящий момент ко всем выделенным узлам</td></tr>;ENG:<tr><th>Right-click the selected node</th><td>Display a list of actions that are currently applicable to all selected nodes</td></tr>;"));
            }
            // This row applies to every form type.
            line(app.NLS.NLS("RUS:<tr><th>Перетаскивание мышью границы окна</th><td>Изменение размера окна с привязкой значений к текущей конфигурации и текущему пользователю</td></tr>;ENG:<tr><th>Drag the window border</th><td>Change the window size and save size values for current configuration and the current user</td></tr>;"));
            // The system menu row appears unless SysMenu is N. The row and header cell opened by
            // the NLS string are completed by the td written next and the closing tags written
            // after the nested table.
            if (!frm.getVal("SysMenu").equals("N")) {
                line(app.NLS.NLS("RUS:<tr><th>Иконка "+ico("winmenu-hover")+" в левой части заголовка формы или клавиша [[Alt-Z]]</th>;ENG:<tr><th>"+ico("winmenu-hover")+" Icon on the left side of the window title or [[Alt-Z]]</th>;"));
                line("<td id=\"Sys-"+frm.getFormID()+"\" class=\"Container\">"+app.NLS.NLS("RUS:Отображение списка действий с общей функциональностью (системное меню);ENG:Display a list of actions with common functionality (system menu);"));
                    // Nested table of system menu actions; its Switchable SysMenu classes pair
                    // with the SysMenu switch added right after it.
                    line("<table class=\"Switchable SysMenu TabInfo\">");
                    for (int i=0; i<frm.elements.size(); i++) {
                        LuiAppElement el=frm.elSort(i);
                        // Here ACTIVE is read through getProperty directly, and only the literal N
                        // excludes an action.
                        if ((el.getType().equals("ACTION"))&&
                            (like(el.getCode(),"SYSMENU$%"))&&
                            (!el.getProperty("ACTIVE").equals("N"))) {
                            // The icon name comes from the raw PROMPT property, because GetVal
                            // passes its result through RemoveIco; the prompt text shown next to
                            // it therefore appears without the icon marker.
                            line("<tr><th>"+ico(LuiString.GetIcoFromSquareBracket(el.getProperty("PROMPT")))+GetVal(el.getCode(),"PROMPT")+"</th><td>"+GetVal(el.getCode(),"EXPLANATION")+"</td></tr>");
                        }
                    }
                    line("</table>");
                    addSwitch("Sys-"+frm.getFormID(),"SysMenu",app.NLS.NLS("RUS:Показать пункты меню;ENG:Show menu items;"),app.NLS.NLS("RUS:Скрыть;ENG:Hide;"));
                line("</td></tr>");
            }
            line("</table>");
        line("</div>");
        line("</div>");
        return content.toString();
    }
    /**
     * Registers a HELP command group with an Info command targeted at a tab. The title defaults to
     * Help through NVL, and the same title is passed to compute.
     */
    @Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException {
        LuiClCommandGroup XMLcg=app.commandWriter.addGroup("HELP");
        LuiClCommand XMLcmd=XMLcg.addCommand("Info");
        XMLcmd.addScaPar("Code",app.code);
        XMLcmd.addScaPar("Title",NVL(pString,"Help"));
        XMLcmd.addScaPar("Target","Tab");
        // The page is built only after Code, Title and Target are registered and becomes the
        // command's Content parameter.
        String cont=compute(NVL(pString,"Help"),pProp);
        XMLcmd.addScaPar("Content",cont);
    }
    @Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException {
    };
    /**
     * Appends one output line, turning newlines into <BR> and bracket markers into spans. Triple
     * brackets must be replaced before double ones: "[[[x]]]" becomes <span
     * class=Dynamic>x</span>, whereas replacing [[ first would leave a stray bracket. The newline
     * appended afterwards is not converted.
     */
    private void line(String pString) {
        content.append(pString.
            replace("\n","<BR>").
            replace("[[[","<span class=Dynamic>").
            replace("]]]","</span>").
            replace("[[","<span>").
            replace("]]","</span>"));
        content.append("\n");
    }
    /**
     * Writes one row per field under pParent, recursing depth-first into subgroups in elSort
     * order. gname is this level's group label: the localized Form at the top, otherwise the
     * group's TITLE or Name.
     */
    private void help4groupOfBlank(String pParent) throws LuiException, SQLException {
        String gname=""; String tstr="";
        if ("Form".equals(pParent)) {
            gname=app.NLS.NLS("RUS:Форма;ENG:Form;");
        } else {
            gname=NVL(GetVal(pParent,"TITLE"),GetVal(pParent,"Name"));
        }
        for (int i=0; i<frm.elements.size(); i++) {
            LuiAppElement el=frm.elSort(i);
            if (el.getParent().equals(pParent)) {
                if (el.getType().equals("GROUP")) {help4groupOfBlank(el.getCode());}
                // Fields with ForNLSSupport set are left out of the table.
                if (el.getType().equals("FIELD")) {
                    if (!is_not_null(el.getProperty("ForNLSSupport"))) {
                        line("<tr>");
                            line("<td class=\"Switchable Code NoWrap\">"+MaskAncillaryChars(el.getCode())+"</td>");
                            line("<td>"+MaskAncillaryChars(gname)+"</td>");
                            line("<td class=\"NoWrap\">"+MaskAncillaryChars(GetVal(el.getCode(),"CAPTION"))+"</td>");
                            // CHANGING selects the edit-mode text: B is a switch, C a choice list,
                            // H hidden input, Y and U typed input, and anything else display-only.
                            // tstr is reassigned on every path, so nothing carries over from the
                            // previous field.
                            switch (GetVal(el.getCode(),"CHANGING")) {
                                case "B": tstr=app.NLS.NLS("RUS:Переключатель значений;ENG:Value switch;"); break;
                                case "C": tstr=app.NLS.NLS("RUS:Выбор значения из списка возможных значений;ENG:Select a value from the list of possible values;"); break;
                                case "H": tstr=app.NLS.NLS("RUS:Ввод значения без отображения символов;ENG:Enter a value without displaying characters;"); break;
                                case "Y": case "U":
                                    // Any # in the text built so far, data type name and format
                                    // included, is replaced with the uppercase note for U and
                                    // removed for Y.
                                    tstr=app.dataConverter.LuiDataTypes.get(GetVal(el.getCode(),"DATA_TYPE")).name;
                                    String format=GetVal(el.getCode(),"FORMAT");
                                    if (is_not_null(format)) {tstr=tstr+app.NLS.NLS("RUS: в формате ;ENG: by formst ;")+format;}
                                    if (GetVal(el.getCode(),"CHANGING").equals("U")) {tstr=tstr.replace("#",app.NLS.NLS("RUS: в верхнем регистре;ENG: in uppercase;"));} else {tstr=tstr.replace("#","");}
                                    // VISIBLE is parsed as a line count with 0 as the fallback
                                    // passed in; a value above 1 marks the field as multiline.
                                    Integer lines=String2Integer(GetVal(el.getCode(),"VISIBLE"),0);
                                    if (lines>1) {tstr=MergeText(tstr,app.NLS.NLS("RUS:Mногострочное поле.;ENG:Multiline field.;"));}
                                    break;
                                default: tstr=app.NLS.NLS("RUS:Неизменяемое поле. Только для отображения;ENG:Display only;"); break;
                            }
                            // The mandatory note is added only for the editable modes Y, C, U and
                            // H when OPTIONAL is N; a B switch or a display-only field never gets
                            // it.
                            if (GetVal(el.getCode(),"OPTIONAL").equals("N")) {
                                switch (GetVal(el.getCode(),"CHANGING")) {
                                    case "Y": case "C": case "U": case "H":
                                        tstr=MergeText(tstr,app.NLS.NLS("RUS:Обязательно для заполнения;ENG:Mandatory to fill;")); break;
                                }
                            }
                            line("<td>"+MaskAncillaryChars(tstr)+"</td>");
                            // The description is the HINT, dropped when all its words already
                            // appear in the caption, merged with ITEM_NOTES.
                            line("<td>"+MaskAncillaryChars(RTrim(MergeText(ifExist(GetVal(el.getCode(),"CAPTION"),GetVal(el.getCode(),"HINT")),GetVal(el.getCode(),"ITEM_NOTES")),"."))+"</td>");
                        line("</tr>");
                    }
                }
            }
        }
    }
    /**
     * Emits menu actions under pParent with computed DISPLAY "Y", then recurses into each one's
     * children. Each level's indent grows by two &nbsp;.
     */
    private int help4groupOfMenu(String pParent,String nbsp) throws LuiException, SQLException {
        int cnt=0;
        String role="";
        for (int i=0; i<frm.elements.size(); i++) {
            LuiAppElement el=frm.elSort(i);
            if ((el.getParent().equals(pParent))&&
                (el.getType().equals("ACTION"))&&
                (!like(el.getCode(),"SYSMENU$%"))&&
                (GetVal(el.getCode(),"DISPLAY","CALC","").equals("Y"))) {
                line("<tr>");
                    line("<td class=\"Switchable Code NoWrap\">"+MaskAncillaryChars(el.getCode())+"</td>");
                    line("<td>"+nbsp+ico(el.getProperty("ICON"))+"</td>");
                    line("<td class=\"NoWrap\">"+nbsp+MaskAncillaryChars(NVL(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"Name")))+"</td>");
                    String atext="";
                    role=""; // an action with no hint of its own takes no ROLE from the one before
                    // The how-to-run text is shown only for items that have a command or an
                    // initial or final procedure among their START-mode values, and whose
                    // START-mode ACTIVE is not N.
                    if (is_not_null(GetVal(el.getCode(),"COMMAND","START",""))||
                        is_not_null(GetVal(el.getCode(),"PROC_FINALLY","START",""))||
                        is_not_null(GetVal(el.getCode(),"PROC_INITIALLY","START",""))) {
                        if (!GetVal(el.getCode(),"ACTIVE","START","").equals("N")) {
                            role=el.getProperty("ROLE");
                            // A missing ROLE counts as double-click through NVL, and a ROLE
                            // containing RMB replaces that text with the pop-up menu wording.
                            if (like(NVL(role,"DBLCLICK"),"%DBLCLICK%"))        {atext=app.NLS.NLS("RUS:Двойной клик или Enter;ENG:Double click or Enter key;")+"<br>";}
                            if (like(role,"%RMB%"))              {atext=app.NLS.NLS("RUS:Меню всплываюшее по правой кноаке мыши или по кнопке Alt+x;ENG:pop-up Menu on the right mouse button or Alt+x;")+"<br>";}
                            if (like(role,"%CLOSE%"))            {}
                        }
                    }
                    atext="<td>"+atext+"</td>";
                    line(atext);
                    atext="";
                    // The description is the explanation, unless ifExist finds all its words in
                    // the prompt, merged with the action notes.
                    atext=MergeText(MergeText(ifExist(GetVal(el.getCode(),"PROMPT"),GetVal(el.getCode(),"EXPLANATION")),GetVal(el.getCode(),"ACTION_NOTES")),atext);
                    atext="<td>"+atext+"</td>";
                    line(atext);
                line("</tr>");
                // Child items follow beneath this one with two more &nbsp; of indent, except under
                // an action whose role contains CLOSE.
                if (!like(role,"%CLOSE%")) {
                    help4groupOfMenu(el.getCode(),nbsp+"&nbsp;&nbsp;");
                }
            }
        }
        return cnt;
    }
    /**
     * Writes one row per visible ITEM under pParent, recursing depth-first into GROUP elements.
     * Returns how many written columns have Width 0, summed across subgroups.
     */
    private int help4groupOfList(String pParent) throws LuiException, SQLException {
        String GT=""; int cnt=0;
        // Rows take the parent group's GROUP_TYPE as their CSS class; at the form level there is
        // none.
        if (!"Form".equals(pParent)) {GT=frm.elements.get(pParent).getProperty("GROUP_TYPE");}
        for (int i=0; i<frm.elements.size(); i++) {
            LuiAppElement el=frm.elSort(i);
            if (el.getParent().equals(pParent)) {
                if (el.getType().equals("GROUP")) {
                    cnt=cnt+help4groupOfList(el.getCode());
                }
                if (el.getType().equals("ITEM")) {
                    if (el.isVisible()) {
                        String TStr=GT;
                        // Example: GROUP_TYPE "Band" with Width 0 gives class="Band Switchable
                        // HC". An empty GROUP_TYPE with a nonzero width produces no class
                        // attribute at all.
                        if (GetVal(el.getCode(),"Width").equals("0")) {TStr=TStr+" Switchable HC"; cnt++;}
                        if (is_not_null(TStr)) {TStr=" class=\""+Trim(TStr)+"\"";}
                        line("<tr"+TStr+"><th class=\"Switchable Code NoWrap\">"+MaskAncillaryChars(el.getCode())+"</th>");
                        line("<td class=\"NoWrap\">"+MaskAncillaryChars(GetVal(el.getCode(),"CAPTION"))+"</td>");
                        line("<td>"+MaskAncillaryChars(MergeText(ifExist(GetVal(el.getCode(),"CAPTION"),GetVal(el.getCode(),"HINT")),GetVal(el.getCode(),"ITEM_NOTES")))+"</td></tr>");
                    }
                }
            }
        }
        return cnt;
    }
    /**
     * Reads one property of the form or of a named element, returning pIfFail when the element or
     * the property is missing. Mode CALC uses getProperty; any other mode, such as START, reads
     * the property's getNonCompValue. Every result, the fallback included, goes through RemoveIco.
     */
    private String GetVal(String pElCode,String pPropertyCode,String pMapMode,String pIfFail) throws LuiException, SQLException {
        // A code that NVL replaces, and the literal Form, both address the form itself rather than
        // an element.
        String RetVal=""; String eCode=NVL(pElCode,"Form");
        if ("CALC".equals(pMapMode)) {
            if ("Form".equals(eCode)) {
                if (frm.properties.containsKey(pPropertyCode)) {
                    RetVal=frm.getProperty(pPropertyCode);
                } else {
                    RetVal=pIfFail;
                }
            } else {
                if (frm.elements.containsKey(pElCode)) {
                    if (frm.elements.get(eCode).properties.containsKey(pPropertyCode)) {
                        RetVal=frm.elements.get(eCode).getProperty(pPropertyCode);
                    } else {
                        RetVal=pIfFail;
                    }
                } else {
                    RetVal=pIfFail;
                }
            }
        } else {
            if ("Form".equals(eCode)) {
                if (frm.properties.containsKey(pPropertyCode)) {
                    RetVal=frm.properties.get(pPropertyCode).getNonCompValue();
                } else {
                    RetVal=pIfFail;
                }
            } else {
                if (frm.elements.containsKey(pElCode)) {
                    if (frm.elements.get(eCode).properties.containsKey(pPropertyCode)) {
                        RetVal=frm.elements.get(eCode).properties.get(pPropertyCode).getNonCompValue();
                    } else {
                        RetVal=pIfFail;
                    }
                } else {
                    RetVal=pIfFail;
                }
            }
        }
        if (is_not_null(pMapMode)) {
        }
        return RemoveIco(RetVal);
    }
    /**
     * Shortcut for the CALC value with an empty-string fallback, the form used throughout the
     * page.
     */
    private String GetVal(String pElCode,String pPropertyCode) throws LuiException, SQLException {
        return GetVal(pElCode,pPropertyCode,"CALC","");
    }
    /**
     * Joins two description fragments unless one is redundant, and returns the other when either
     * is empty. Words are split on spaces and punctuation and matched case-insensitively as
     * substrings, so "Row" counts as found in "Rows". If every word of existStr occurs in newStr,
     * newStr alone is returned; if every word of newStr occurs in existStr, existStr is returned.
     */
    private String MergeText(String existStr,String newStr) {
        String W="";
        int i=1;
        if (is_null(existStr)) {return newStr;}
        if (is_null(newStr)) {return existStr;}
        // The loop stops at the first word that is empty or not found, and stopping on an empty
        // word means every earlier word matched. Example: existStr "Saves row." with newStr
        // "Saves" stops on ROW here, then the second loop matches SAVES and existStr is returned.
        do {
            W=Extract_Word(existStr,i," ,.;!?-()/\\:'\"<>").toUpperCase();
            if ((is_not_null(W))&&(newStr.toUpperCase().indexOf(W)>=0)) {i++;} else {break;}
        } while(true);
        if (is_null(W)) {return newStr;}
        i=1;
        do {
            W=Extract_Word(newStr,i," ,.;!?-()/\\:'\"<>").toUpperCase();
            if ((is_not_null(W))&&(existStr.toUpperCase().indexOf(W)>=0)) {
                i++;
            } else {break;}
        } while(true);
        if (is_null(W)) {return existStr;}
        // Both fragments carry new words at this point. newStr is appended after a space only when
        // existStr ends in . ! ; or ?: "Opens card." with "Press F6" gives "Opens card. Press F6",
        // while "Opens card" with "Press F6" returns just "Opens card".
        i=RTrim(existStr).length();
        char lastCh=RTrim(existStr).charAt(i-1);
        if ((lastCh=='.')||(lastCh=='!')||(lastCh==';')||(lastCh=='?')) {return existStr+" "+newStr;} else {return RTrim(existStr);}
    }
    /**
     * Returns newStr unless every one of its words already occurs in pattern, matched
     * case-insensitively as a substring, in which case it returns an empty string; an empty
     * pattern keeps newStr. Example: with pattern "Delete row", "Delete" gives "" but "Delete
     * selected row" is kept because SELECTED is not found.
     */
    private String ifExist(String pattern,String newStr) {
        String W=""; int i=1;
        if (is_null(pattern)) {return newStr;}
        do {
            W=Extract_Word(newStr,i," ,.;!?-()/\\:'\"<>").toUpperCase();
            if ((is_not_null(W))&&(pattern.toUpperCase().indexOf(W)>=0)) {i++;} else {break;}
        } while(true);
        if (is_null(W)) {return "";}
        return newStr;
    }
    /**
     * Writes a pair of clickable divs for elemId: the first, classed UnSwitch plus code, calls Set
     * with +code, and the second, classed Switchable plus code, calls Set with -code. The code has
     * to match the class used on the rows it governs, such as HC, Code or SysMenu.
     */
    private void addSwitch(String elemId,String code,String titleOn,String titleOff) {
        line("<div class=\"Variables UnSwitch"+code+"\" onclick=\"Set($('"+elemId+"'),'+"+code+"')\">"+titleOn+"</div>");
        line("<div class=\"Variables Switchable "+code+"\" onclick=\"Set($('"+elemId+"'),'-"+code+"')\">"+titleOff+"</div>");
    }
    /**
     * Icon placeholder whose class is built from the given name, e.g. ico("refresh") gives class
     * "help-ico ico-refresh".
     */
    private String ico(String pICON) {
        return "<div class=\"help-ico ico-"+pICON+"\"></div>";
    }
}
