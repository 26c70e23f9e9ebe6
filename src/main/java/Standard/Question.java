/*
 * Shows a question dialog on the client and waits for the answer. compute first links the calling
 * property to a LastRunSCN property of its owner element or that element's owner. It then builds a
 * ShowQuestion command from the "Question:"+pString collection and flushes it. Next it reads
 * client events: ChoiceLOV supplies the chosen ID, CancelLOV cancels, and other events are put
 * back on the reader's list. execute calls compute and discards the answer.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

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

public class Question implements LuiPlugin {

    LuiApplication app;
    LuiClCommandWriter cw;
    /**
     * er and cw are copied from app in setContext, so that must run before compute.
     */
    LuiClEventReader er;

    @Override
    public void setContext(LuiApplication pContext){
        app = pContext;
        er = app.eventReader;
        cw = app.commandWriter;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        //нужно автоматом добавить Depend на св-во LastRunSCN
        if( pProp != null ) {
            // Only the owner and the owner's owner are searched; the owner's LastRunSCN wins if
            // both have one.
            LuiAppWFE el = pProp.ownerObj;
            if( el != null ) {
                if(el.properties.containsKey("LastRunSCN")){
                    el.properties.get("LastRunSCN").setDepend(pProp);
                } else {
                    el = el.ownerObj;
                    if( el != null ) {
                        if( el.properties.containsKey("LastRunSCN") ) {
                            el.properties.get("LastRunSCN").setDepend(pProp);
                        }
                    }
                }
            }
        }

        LuiCollection_2 q = new LuiCollection_2("Question:"+pString);
        String question = q.Get_Element("Question");
        // Title falls back to the localized "Attention" text chosen by app.NLS.
        String title = LuiString.NVL(q.Get_Element("Title"),app.NLS.NLS("RUS:Внимание;ENG:Attention;"));
        // With Question and Title erased, the remaining elements are the buttons, sent as one
        // string via q.toString().
        q.Erase_Element("Question");
        q.Erase_Element("Title");
        LuiClCommandGroup XMLcg = cw.addGroup("Question");
        LuiClCommand XMLcmd = XMLcg.addCommand("ShowQuestion");
        XMLcmd.addScaPar("Question", question);
        XMLcmd.addScaPar("Title", title);
        XMLcmd.addScaPar("Buttons", q.toString());
        app.changes();
        app.getSeance().remZeroCmd();
        app.getSeance().remFrmWinApp();
        // The command goes out on flush, and events are read only afterwards, so the reply to this
        // question is the one processed.
        cw.flush();
        String FormID;

        er.readEventsII();
        String v = null;
        // Drains events until getEvent returns null; if several ChoiceLOV events arrive, the last
        // ID wins.
        while (true) {
            LuiClEvent ev = er.getEvent();
            if( ev == null  ){
                break;
            }
            switch(ev.name) {
                case "ChoiceLOV":
                    v = ev.getParValue("ID");
                    break;
                case "CancelLOV":
                    // With more than one remaining button element, cancel aborts the current
                    // form's action by throwing a "break" LuiException, but only when FormID names
                    // a known form with a non-empty CurrentAction. With one button, cancel returns
                    // "" at once.
                    if( q.size() > 1 ) {
                        FormID = app.getVal("FormID");
                        if(    LuiString.is_not_null(FormID)
                                && app.forms.containsKey(FormID)
                                && LuiString.is_not_null(
                                app.forms.get(FormID).getVal("CurrentAction")) ){
                            throw new LuiException("break","","","",null,"",app);
                        }
                        // This break leaves only the switch, so the loop keeps reading events.
                        break;
                    }
                    else {
                        return "";
                    }
                default:
                    // Unrelated events are appended back to eventReader.eventList instead of being
                    // dropped.
                    if( !(ev.name.equals("ChoiceLOV")) && !(ev.name.equals("CancelLOV")) ) {
                        app.eventReader.eventList.add(ev);
                    }
                    break;
            }
        }
        // No choice with several buttons gets the same break check as a cancel; otherwise v is
        // returned, null if nothing was chosen.
        if(    v == null
                && q.size() > 1 ){
            FormID = app.getVal("FormID");
            if(    LuiString.is_not_null(FormID)
                   && app.forms.containsKey(FormID)
                   && LuiString.is_not_null(
                app.forms.get(FormID).getVal("CurrentAction")) ){
                throw new LuiException("break","","","",null,"",app);
            }
        }
        return v;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        compute(pString,pProp);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {

    }

    @Override
    public String quoteMask(String prefixString, String Value) {
        // Every ';' in a substituted value becomes "#$", e.g. "a;b" becomes "a#$b".
        return Value.replace(";","#$");
    }
}
