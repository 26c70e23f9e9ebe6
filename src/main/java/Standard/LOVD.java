/*
 * Shows a client-side choice list built from a fixed set of key/value pairs and waits until the
 * user picks a value. compute first ties the calling property to a LastRunSCN property, then
 * checks the current form and field. It sends either a DropDown command (BLANK forms) or an LOV
 * dialog with one row per pair, flushes the command writer and reads back client events. execute
 * only calls compute.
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

public class LOVD implements LuiPlugin {

	LuiApplication app;
	LuiClCommandWriter cw;
	LuiClEventReader er;

	@Override
	public void setContext(LuiApplication pContext) {
		app = pContext;
		// Own event reader over the application's underlying reader, message writer and timer;
		// events it does not consume are pushed back onto app.eventReader.eventList in compute.
		er = new LuiClEventReader(app.eventReader.getReader(), app.msgWriter, app.TotalTimer);
		er.app = app;
		cw = app.commandWriter;
	}

	@Override
	public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
		// Makes the calling property depend on LastRunSCN, looked up on the owning element first
		// and, only if absent there, on that element's owner; nothing is registered when neither
		// has it.
		if (pProp != null) {
			LuiAppWFE el = pProp.ownerObj;
			if (el != null) {
				if (el.properties.containsKey("LastRunSCN"))
					el.properties.get("LastRunSCN").setDepend(pProp);
				else {
					el = el.ownerObj;
					if (el != null) {
						if (el.properties.containsKey("LastRunSCN"))
							el.properties.get("LastRunSCN").setDepend(pProp);
					}
				}
			}
		}

		if (LuiString.is_null(pString))
			return "";

		String v = null;
		String frmc = app.getVal("FormID");
		if (!app.forms.containsKey(frmc))
			return null;

		LuiAppForm frm = app.forms.get(frmc);
		String fieldCode = "";

		// BLANK forms need the current field to be a FIELD element, LIST forms the current column
		// to be an ITEM; otherwise null is returned and nothing is sent. Other form types skip the
		// check and leave fieldCode empty.
		switch (frm.getType()) {
		case "BLANK":
			fieldCode = frm.getVal("CurrentField");
			if (!frm.elements.containsKey(fieldCode))
				return null;
			if (!frm.elements.get(fieldCode).getType().equals("FIELD"))
				return null;
			break;
		case "LIST":
			fieldCode = frm.getVal("CurrentColumn");
			if (!frm.elements.containsKey(fieldCode))
				return null;
			if (!frm.elements.get(fieldCode).getType().equals("ITEM"))
				return null;
			break;
		}

		LuiClCommand XMLcmd = null;

		LuiCollection_2 col = new LuiCollection_2(pString);
		// An empty collection gets one blank entry so the client receives at least one option.
		if (col.size() < 1) col.Add_Element("", "");

		v = col.toString();
		
		LuiClCommandGroup XMLcg = cw.addGroup("LOVD");
		
		if (frm.getType().equals("BLANK")) {
			XMLcmd = XMLcg.addCommand("DropDown");
			XMLcmd.addScaPar("FormID", frmc);
			XMLcmd.addScaPar("Field", fieldCode);
			XMLcmd.addScaPar("Contents", v);
		}
		else {
			XMLcmd = XMLcg
					.addCommand("LOV");
			XMLcmd
					.addScaPar("Title", app.NLS.NLS("RUS:Выберите;"
							+ "ENG:Choose;"));
			XMLcmd.addScaPar("HeadLines", "COL1:;COL2:;");
			
			for (String key : col.keySet()) {
				XMLcmd = XMLcg
					.addCommand("RowLOV");
				XMLcmd.addScaPar("Type", "Leaf");
				XMLcmd.addScaPar("ID", key);
	
				LuiCollection_2 rc = new LuiCollection_2("");
				rc.Add_Element("COL1", key);
				rc.Add_Element("COL2", col.get(key));
				XMLcmd.addScaPar("Context", rc.toString());
			}
			// Marks the last RowLOV command; col holds at least one entry here, so the loop has
			// replaced XMLcmd with a row command.
			XMLcmd.addScaPar("IsLast", "Y");
		}
		
		app.changes();
		app.getSeance().remZeroCmd();
		app.getSeance().remFrmWinApp();
		cw.flush();
				
		// All events read in one batch are drained; if several ChoiceLOV or matching DropDown
		// events arrive, the last one wins.
		er.readEventsII();
		v = null;
		for (;;) {
			LuiClEvent ev = er.getEvent();
			if (ev == null)
				break;
	
			switch (ev.name) {
			case "ChoiceLOV":
				v = ev.getParValue("ID");
				break;
			case "CancelLOV":
				String FormID = app.getVal("FormID");
				if (LuiString.is_not_null("FormID") && app.forms.containsKey(FormID)
						&& LuiString.is_not_null( app.forms.get(FormID).getVal("CurrentAction") ) ) throw new LuiException("break", "", "", "", null, "", app);
				break;
			// Only a DropDown reply for the same form and field sets the value; a missing Value
			// becomes an empty string.
			case "DropDown":
				String evfrmc = ev.getParValue("FormID");
				String evfieldCode = ev.getParValue("Field");
				if (LuiString.compareString(frmc, evfrmc)
						&& LuiString.compareString(fieldCode, evfieldCode)) {
					v = LuiString.NVL(ev.getParValue("Value"), "");
				}
				break;
			default:		
				if ( !ev.name.equals("ChoiceLOV") && !ev.name.equals("CancelLOV")	&& !ev.name.equals("DropDown") ) {
					app.eventReader.eventList.add(ev);
		        }
			}
		}
		// Without a choice, processing stops with a break exception rather than returning.
		if (v == null) {
			throw new LuiException("break", "", "", "", null, "", app);
		}

		return v;
	}

	@Override
	public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
		compute(pString, pProp);
	}

	@Override
	public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
	
	}
}
