/*
 * compute fetches the contents of a URL as text. execute tells the client to open an address,
 * optionally with parameters and a target placement given in a leading parenthesised block.
 */
package Standard;

import LuiCollection.LuiCollection_2;

import LuiExceptionMsg.LuiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiPlugin;

public class URL implements LuiPlugin
{
    LuiApplication app;

    public void setContext(LuiApplication pContext)
    {
        app = pContext;
    }

    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        StringBuilder sb = new StringBuilder();
        // Reads in 250-char chunks, and the reader uses the platform default charset because none
        // is given.
        char[] buffer = new char[250];
        try
        {
            java.net.URL url = new java.net.URL(pString);
            URLConnection conn = url.openConnection();
            InputStream is = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(is);
            int rc;
            try
            {
                while ((rc = reader.read(buffer)) != -1)
                {
                    sb.append(buffer, 0, rc);
                }
            } finally
            {
                reader.close(); // also when the read fails
            }
        } catch (MalformedURLException ex)
        {
            // Errors are reported rather than thrown, and the method still returns whatever was
            // appended: empty if the failure came before any read, partial if it came during
            // reading.
            app.msgWriter.write("LUI-00110", new String[]
            {
                ex.getMessage()
            });
        } catch (IOException ex)
        {
            app.msgWriter.write("LUI-00110", new String[]
            {
                ex.getMessage()
            });
        }
        return sb.toString();

    }

    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
        String target = "T";
        LuiCollection_2 col = null;
        String adr = null;

        // Example: "(Target=W)abc" gives cols "Target=W", target W and address "abc". Without a
        // closing ')' the whole string, parenthesis included, becomes the address.
        if (pString.startsWith("("))
        {
            int cb = pString.indexOf(")");

            if (cb > 0)
            {
                String cols = pString.substring(1, cb);
                col = new LuiCollection_2(cols);
                if (col.Exists_Element("Target"))
                {
                    target = col.Get_Element("Target");
                    // Target is erased so that Params, sent only when entries remain, carries just
                    // the other values from the block.
                    col.Erase_Element("Target");
                }
                adr = pString.substring(cb + 1);
            }
        }
        if (adr == null)
        {
            adr = pString;
        }
        LuiClCommandGroup XMLcg = app.commandWriter.addGroup("OpenURL");
        LuiClCommand XMLcmd = XMLcg.addCommand("URL");
        XMLcmd.addScaPar("Address", adr);
        if (col != null && col.size() > 0)
        {
            XMLcmd.addScaPar("Params", col.toString());
        }
        // The letters T, W and F map to Tab, Window and Float, with T as the default. Any other
        // value is sent unchanged.
        switch (target)
        {
            case "T":
                target = "Tab";
                break;
            case "W":
                target = "Window";
                break;
            case "F":
                target = "Float";
                break;
        }
        XMLcmd.addScaPar("Target", target);
    }

    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException
    {
    }
}
