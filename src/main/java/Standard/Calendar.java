/*
 * Opens a date/time picker on the client and returns the chosen value formatted for a field.
 * compute reads FIELD, DATA_TYPE, FORMAT and DEFAULT and works out from the format mask how fine
 * the date and time parts are. It normalises the default to a YYYYMMDDHH24MISS timestamp through
 * the metabase, sends a Calendar command, then reads the client's events. Events other than
 * Calendar are handed back to the application's event list. A picked value is converted back to
 * FORMAT through SQL; with no pick the raw DEFAULT or the current field's value is returned.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiAppWFE;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiClCommandWriter;
import luiserver.LuiClEvent;
import luiserver.LuiClEventReader;
import luiserver.LuiPlugin;

/**
 * C_Calendar( FIELD;DATA_TYPE;FORMAT;DEFAULT )
 */
public class Calendar implements LuiPlugin {

    LuiApplication app;
    LuiClCommandWriter cw;
    /**
     * A separate event reader built over the application's reader, so events it consumes that are
     * not for this plugin must be handed back to app.eventReader.eventList.
     */
    LuiClEventReader er;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
        er = new LuiClEventReader(app.eventReader.getReader(), app.msgWriter, app.TotalTimer);
        cw = app.commandWriter;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        app.changes();
        LuiAppWFE el = pProp.ownerObj;
        LuiAppForm frm = el.getForm();
        // OldValue starts as the Value of the form element named by the form's CurrentField.
        String curField = frm.getVal("CurrentField");
        String OldValue = "";
        if (frm.elements.containsKey(curField)) {
            OldValue = frm.elements.get(curField).getProperty("Value");
        }
        if (el != null) {
            // The result is registered as dependent on LastRunSCN of the owning element, or
            // otherwise of that element's own owner one level up.
            if (el.properties.containsKey("LastRunSCN")) {
                el.properties.get("LastRunSCN").setDepend(pProp);
            } else {
                el = el.ownerObj;
                if (el != null &&  el.properties.containsKey("LastRunSCN")) {
                    el.properties.get("LastRunSCN").setDepend(pProp);
                }
            }
        }

        pString = LuiString.RTrim(pString);
        String v = "";
        String field;
        String datatype;
        String dateDetail;
        String timeDetail;
        String format;
        String def;
        pString = LuiString.LTrim(pString);
        // The argument must be non-empty after trimming; a trailing ';' is added so the last pair
        // ends like the others before LuiCollection_2 parses it.
        if (pString.charAt(pString.length() - 1) != ';') {
            pString += ";";

        }
        LuiCollection_2 cc = new LuiCollection_2(pString);
        field = cc.Get_Element("FIELD");
        datatype = LuiString.NVL(cc.Get_Element("DATA_TYPE"), "DATE");
        // FORMAT is upper-cased so the mask tests below match lower-case masks too, e.g.
        // 'dd.mm.yyyy' matches %DD%.
        format = cc.Get_Element("FORMAT").toUpperCase();
        def = cc.Get_Element("DEFAULT");
        // OldValue takes the DEFAULT text here, before def is overwritten with its normalised form
        // below.
        if (LuiString.is_not_null(def)) {
            OldValue=def;
        }

        // Only DATE or a type containing TIME opens the picker; any other type returns DEFAULT at
        // once with no client command.
        if (LuiString.like(datatype, "DATE") || LuiString.like(datatype, "%TIME%")) {
        } else {
            return def;
        }
        if (LuiString.is_null(format)) {
            if (datatype.equals("DATE")) {
                format = "DD.MM.YYYY";
            } else {
                format = "DD.MM.YYYY HH24:MI:SS";
            }
        }
        dateDetail = "";
        timeDetail = "";
        // dateDetail is the finest date unit in the mask: D when DD appears, else M for MM, MON or
        // MONTH, else Y for YY, YEAR or RR, else empty; 'MM.YYYY' gives M.
        if (LuiString.like(format, "%DD%")) {
            dateDetail = "D";
        } else {
            if (LuiString.like(format, "%MM%") || LuiString.like(format, "%MON%") || LuiString.like(format, "%MONTH%")) {
                dateDetail = "M";
            } else {
                if (LuiString.like(format, "%YY%") || LuiString.like(format, "%YEAR%") || LuiString.like(format, "%RR%")) {
                    dateDetail = "Y";
                }
            }
        }
        // timeDetail likewise: S for SS, else M for MI, else H for HH; 'DD.MM.YYYY HH24:MI' gives
        // D and M.
        if (LuiString.like(format, "%SS%")) {
            timeDetail = "S";
        } else {
            if (LuiString.like(format, "%MI%")) {
                timeDetail = "M";
            } else {
                if (LuiString.like(format, "%HH%")) {
                    timeDetail = "H";
                }
            }
        }


        // format and default are embedded as SQL string literals
        String quotedFormat = format.replace("'", "''");
        LuiDbConn lc=null;
        try{
            lc=app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
            // A given DEFAULT is parsed with FORMAT and re-emitted as YYYYMMDDHH24MISS; without
            // one, a TIME type starts from the current clock timestamp and DATE from the current
            // date.
            if (LuiString.is_not_null(def)) {
                String quotedDef = def.replace("'", "''");
                def=lc.getSelectResult("select to_char(to_timestamp('" + quotedDef + "','"+quotedFormat+"'),'YYYYMMDDHH24MISS')");
            } else {
                if(LuiString.like(datatype,"%TIME%")){
                        def=lc.getSelectResult("select to_char(clock_timestamp(),'YYYYMMDDHH24MISS')");
                } else {
                    if(("DATE").equals(datatype)){
                        def=lc.getSelectResult("select to_char(current_date,'YYYYMMDDHH24MISS')");
                    }
                }
            }
        } finally{
            if(lc!=null){
                app.metaConnPool.SetFree(lc);
            }
        }
        // The command carries the current FormID, the target field, the date detail, the time
        // detail only for TIME types, and the normalised default.
        LuiClCommandGroup XMLcg = cw.addGroup("Calendar");
        LuiClCommand XMLcmd = XMLcg.addCommand("Calendar");
        XMLcmd.addScaPar("FormID", app.getVal("FormID"));
        XMLcmd.addScaPar("Field", field);
        XMLcmd.addScaPar("DateDetail", dateDetail);
        if (LuiString.like(datatype,"%TIME%")) {
            XMLcmd.addScaPar("TimeDetail", timeDetail);
        }
        XMLcmd.addScaPar("Default", def);
        app.changes();
        app.getSeance().remZeroCmd();
        app.getSeance().remFrmWinApp();
        // Pending commands are flushed so the client has the picker before its events are read.
        cw.flush();
        er.readEventsII();
        // Drains the events read: a Calendar event's DateTime becomes the result, a later one
        // overwriting an earlier, and every other event goes back to the application's event list.
        while (true) {
            LuiClEvent ev = er.getEvent();
            if (ev == null) {
                break;
            }
            if (ev.name.equals("Calendar")) {
                v = ev.getParValue("DateTime");
            } else {
                app.eventReader.eventList.add(ev);
            }
        }
        // The picked value arrives as YYYYMMDDHH24MISS and is rendered in FORMAT; TIME types go
        // through to_timestamp and DATE through to_date.
        if (LuiString.is_not_null(v)) {
            // the picked value comes from the client and is embedded as a SQL string literal
            String quotedV = v.replace("'", "''");
            try{
                // A fresh metabase connection is taken, because the first was given back in the
                // earlier finally.
                lc=app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
                if (LuiString.like(datatype,"%TIME%")) {
                    v=lc.getSelectResult("select to_char(to_timestamp('" + quotedV + "','YYYYMMDDHH24MISS'),'" + quotedFormat + "')");
                } else {
                    if(("DATE").equals(datatype)){
                        v=lc.getSelectResult("select to_char(to_date('" + quotedV + "','YYYYMMDDHH24MISS'),'" + quotedFormat + "')");
                    }
                }
            } finally{
                if(lc!=null){
                    app.metaConnPool.SetFree(lc);
                }
            }
        }

        // With nothing picked, returns the raw DEFAULT text when one was given, otherwise the
        // current field's Value.
        return LuiString.NVL(v, OldValue);

    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }
}
