/*
 * Opens the client's file upload dialog for the current form and collects its result within the
 * same call. compute sends an UploadFile command, flushes it, then drains the event reader.
 * UploadOk supplies the returned Files value, UploadCancel leaves an empty result, and any other
 * event is put back on the reader's event list. execute runs compute and drops the result.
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

public class UploadFile implements LuiPlugin
{
    LuiApplication app;
    LuiClEvent ev;
    LuiClCommandWriter cw;
    LuiClEventReader er;

    /**
     * setContext must be called before compute, which uses the event reader and command writer
     * cached here.
     */
    public void setContext(LuiApplication pContext)
    {
        app = pContext;
        er = app.eventReader;
        cw = app.commandWriter;
    }

    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        String retVal = "";
        LuiAppForm frm = pProp.ownerObj.getForm();
        if(frm == null)
        {
            String curFrmID = app.getVal("FormID");
            // Without the owner's form or a known current form, this returns "" before any command
            // is sent.
            if(!app.forms.containsKey(curFrmID)) return retVal;
            frm = app.forms.get(curFrmID);
        }
        //CALL UploadFile:(Multiple=N)Upload %aFile%;
        LuiCollection_2 col = new LuiCollection_2("UploadFile:"+pString);
        // Multiple defaults to Y, and the Title is the text stored under the UploadFile key.
        String multiple = LuiString.NVL(col.Get_Element("Multiple"),"Y");
        LuiClCommand XMLcmd = null;
        LuiClCommandGroup XMLcg = null;
        String tmpdir = app.getTmpDir();
                
        XMLcg = cw.addGroup("UploadFile");
        XMLcmd = XMLcg.addCommand("UploadFile");
        XMLcmd.addScaPar("FormID", frm.getFormID());
        XMLcmd.addScaPar("Title", col.Get_Element("UploadFile"));
        XMLcmd.addScaPar("Multiple", multiple);
        XMLcmd.addScaPar("Path", tmpdir);
        // Title and Multiple are erased so that Params carries only the remaining entries.
        col.Erase_Element("UploadFile");
        col.Erase_Element("Multiple");
        XMLcmd.addScaPar("Params", col.toString());
        
        app.changes();
        app.getSeance().remZeroCmd();
        app.getSeance().remFrmWinApp();
        // Changes are pushed and the writer flushed before readEventsII, so the command is sent
        // before incoming events are collected.
        cw.flush();

        er.readEventsII();
        while (true)
        {
            LuiClEvent ev = er.getEvent();
            if (ev == null)
            {
                break;
            }
            switch (ev.name)
            {
                case "UploadCancel":
                    break;
                case "UploadOk":
                    retVal = ev.getParValue("Files");
                    break;
                default:
                    app.eventReader.eventList.add(ev);
            }
        }
        return retVal;
    }

    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        compute(pString, pProp);
    }

    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
    }
}
