/*
 * Writes an application message from a call string made of a message code plus named parameters.
 * compute also returns the text of that message: it reads it back as the last entry of the
 * writer's msgArray and removes it unless REMOVE=N. execute only writes the message and leaves it
 * in place.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class ShowMessage implements LuiPlugin
{
    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext)
    {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        String remove = "Y";
        pString = LuiString.RTrim(pString);
        // pString must not be empty after right-trimming, or charAt(length-1) throws. Otherwise a
        // trailing ';' is appended when it is missing.
        if (pString.charAt(pString.length() - 1) != ';')
        {
            pString = pString + ";";
        }
        LuiCollection_2 msg = new LuiCollection_2("ShowMessage:" + pString);
        // The prefix stores the code under the ShowMessage key. That key is erased, as is REMOVE,
        // so only the remaining elements become message parameters.
        String msgCode = msg.Get_Element("ShowMessage");
        msg.Erase_Element("ShowMessage");
        if (msg.containsKey("REMOVE"))
        {
            // A REMOVE key with a null value counts as N, which keeps the message.
            remove = LuiString.NVL(msg.get("REMOVE"), "N");
            msg.Erase_Element("REMOVE");
        }
        String[] params = new String[msg.size()];
        int i = 0;
        for (String pke : msg.keySet())
        {
            params[i] = msg.get(pke);
            i++;
        }
        app.msgWriter.write(msgCode, params);
        // The newest entry is the one just written: with three entries, index 2 is read and,
        // unless remove is N, deleted.
        i = app.msgWriter.msgArray.size();
        String msgtxt = "";
        if (i > 0)
        {
            msgtxt = app.msgWriter.msgArray.get(i - 1).toString();
            if ("N".equals(remove))
            {
            }
            else
            {
                app.msgWriter.msgArray.remove(i - 1);
            }
        }
        return msgtxt;
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        pString = LuiString.RTrim(pString);
        if (pString.charAt(pString.length() - 1) != ';')
        {
            pString = pString + ";";
        }
        LuiCollection_2 msg = new LuiCollection_2("ShowMessage:" + pString);
        String msgCode = msg.Get_Element("ShowMessage");
        msg.Erase_Element("ShowMessage");
        if (msg.containsKey("REMOVE"))
        {
            msg.Erase_Element("REMOVE");
        }
        String[] params = new String[msg.size()];
        int i = 0;
        for (String pke : msg.keySet())
        {
            params[i] = msg.get(pke);
            i++;
        }
        app.msgWriter.write(msgCode, params);
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {

    }

    @Override
    public String quoteMask(String prefixString, String Value)
    {
        return Value.replace(";", "#$");
    }

}
