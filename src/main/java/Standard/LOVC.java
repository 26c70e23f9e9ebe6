/*
 * Plugin that shows a list-of-values dialog on the client and waits for the user's choice. compute
 * builds a LOV command with a title and one leaf row per key and flushes it. It then reads client
 * events until a choice or a cancel arrives. execute calls compute and drops the result.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiClCommandWriter;
import luiserver.LuiClEvent;
import luiserver.LuiClEventReader;
import luiserver.LuiPlugin;

public class LOVC implements LuiPlugin {

    LuiApplication app;
    LuiClCommandWriter cw;
    LuiClEventReader er;
    
    @Override
    public void setContext(LuiApplication pContext){
        app=pContext;
        er=app.eventReader;
        cw=app.commandWriter;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        LuiAppForm frm=pProp.ownerObj.getForm();
        if (frm==null){
            String curFrmID=app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) return "";
            frm=app.forms.get(curFrmID);
        }
        LuiCollection_2 q;
        String title;
        // Input is either TITLE:title;key:text;... or title;key:text;.... The second form is
        // prefixed with LOVC: so that the first element is the title either way. For example,
        // Pick;1:Red;2:Blue; gives the title Pick and the rows 1/Red and 2/Blue.
        if (LuiString.like(pString, "TITLE:%")) {
            q = new LuiCollection_2(pString);
            title=q.Get_Element("TITLE");
            q.Erase_Element("TITLE");
        }else{
            q = new LuiCollection_2("LOVC:"+pString);
            title=q.Get_Element("LOVC");
            q.Erase_Element("LOVC");
        }
        LuiClCommandGroup XMLcg = cw.addGroup("LOVC");
        LuiClCommand XMLcmd = XMLcg.addCommand("LOV");
        XMLcmd.addScaParameter("Title", title, "");
        XMLcmd.addScaParameter("HeadLines", "COL1:;COL2:;", "");
        for (String key : q.keySet()){
            XMLcmd = XMLcg.addCommand("RowLOV");
            XMLcmd.addScaParameter("Type", "Leaf", "Leaf");
            XMLcmd.addScaParameter("ID", key, "");
            XMLcmd.addScaParameter("Context", "COL1:"+key+";COL2:"+q.Get_Element(key)+";", "");
        }
        // IsLast marks the final command: the last row, or the LOV header itself when there are no
        // rows.
        XMLcmd.addScaParameter("IsLast", "Y", "");
        // Pending changes are written out and the command writer is flushed before events are
        // read, so the client has the dialog before the loop waits for an answer.
        app.changes();
        app.getSeance().remZeroCmd(); 
        app.getSeance().remFrmWinApp();
        cw.flush();
        er.readEventsII();
        String v=null;
        LuiClEvent ev;                
        while (true){
            ev = er.getEvent();
            if (ev==null) break;
            switch (ev.name){
                // A cancel during a running form action (a non-empty CurrentAction) throws a break
                // LuiException; otherwise null is returned.
                case "CancelLOV":
                {
                    if (LuiString.is_not_null(frm.getVal("CurrentAction")))
                        throw new LuiException("break", "", "", "", null, "", app);
                    else return v;
                }
                case "ChoiceLOV":
                    v=ev.getParValue("ID");
                    return v;
                default:
                {
                    // Other events are put back on the reader's event list for later handling.
                    if (!((ev.name.equals("ChoiceLOV"))||(ev.name.equals("CancelLOV")))) app.eventReader.eventList.add(ev);
                }
            }
        }
        return v;
    }
    
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        compute(pString, pProp);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
    }
}
