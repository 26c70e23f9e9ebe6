/*
 * Sends a chart command to the client. execute parses the argument as keyed pairs, picks the
 * target form and the command, and adds a Chart command with FormID, Command and the Data text as
 * a JSON parameter. compute returns an empty string and findDependency does nothing. quoteMask
 * replaces ';' in values with '#$'.
 */
package Standard;

import LuiCollection.LuiCollection_2;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiPlugin;

/**
 * This class implements chart control standard function.
 * <pre>
 * C_ChartControl(CHRT:chART ID;Command;Data)
 * </pre>
 */
public class ChartControl implements LuiPlugin {

    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return "";
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
      // The 'ChartControl:' prefix makes the argument's first word the value of key ChartControl.
      LuiCollection_2 col=new LuiCollection_2("ChartControl:"+pString);
      LuiAppForm frm=null;
      String command=null;
      String data=null;
      String FormID=col.Get_Element("ChartControl");
      // If the first word names a loaded form, that form is targeted and Command has its own key;
      // otherwise the first word is the command and the form is the caller's, then the current
      // FormID, or nothing is sent.
      if(app.forms.containsKey(FormID)){
          frm=app.forms.get(FormID);
          command=col.Get_Element("Command");
      } else {
        frm=pProp.ownerObj.getForm();
        if(frm==null){
            String curFrmID=app.getVal("FormID");
            if(!app.forms.containsKey(curFrmID))return;
            frm=app.forms.get(curFrmID);
        }
        command=col.Get_Element("ChartControl");
      }
      data=col.Get_Element("Data");
      LuiClCommandGroup XMLcg = app.commandWriter.addGroup("ChartControl");
      LuiClCommand XMLcmd = XMLcg.addCommand("Chart");
      XMLcmd.addScaPar("FormID", frm.getFormID());
      XMLcmd.addScaPar("Command", command);
      XMLcmd.addJPar("Data", data);

    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    }

	@Override
    public String quoteMask(String prefixString, String Value){
    	// Semicolons separate the pairs parsed in execute, so they are masked inside a value to
    	// keep Data in one piece.
    	return Value.replace(";", "#$");
    }
}
