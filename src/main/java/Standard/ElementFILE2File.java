/*
 * Writes the stored contents of a FILE element to a file on disk. execute resolves the current
 * form and reads the element code from the ElementFILE2File key, plus an optional Filename. It
 * returns without action unless the element exists and has type FILE. The blob is read from
 * lui_t_value, keyed by the form's metadata app, form and config codes, over a borrowed metadata
 * connection that is returned in finally. I/O and SQL failures are reported through app.msgWriter
 * rather than thrown.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.io.IOException;
import java.sql.SQLException;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class ElementFILE2File implements LuiPlugin
{
	LuiApplication app;
	/**
	 * Holds the form resolved by the latest execute call, so it is state kept between calls on
	 * this instance.
	 */
	LuiAppForm frm;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}
	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		return "";
	}

	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
		frm=pProp.ownerObj.getForm();
        if( frm==null )
        {	String curFrmID=app.getVal("FormID");
	        if( app.forms.containsKey(curFrmID) )
	        {	 frm=app.forms.get(curFrmID);}
	        else
	        { return;
            }
        }
        // Empty input ends here, before charAt(len-1) is reached.
        int len=pString.length();
        if( len==0 ) return;
        if( pString.charAt(len-1)!=';')
        {	pString=pString+';';}
        LuiCollection_2 col=new LuiCollection_2("ElementFILE2File:"+pString);
        String elcode=col.Get_Element("ElementFILE2File");
        if( !frm.elements.containsKey(elcode) )
        	return;
        LuiAppElement el=frm.elements.get(elcode);
        if( !el.getType().equals("FILE"))
        	return;
        String filename=col.Get_Element("Filename");
        // Without a Filename key, the element's FILE_NAME property is used.
        if( LuiString.is_null(filename))
        {filename=el.getProperty("FILE_NAME");}
        // A name with no path separator is placed in the application's temp directory, so "a.pdf"
        // becomes getTmpDir()+"a.pdf".
        if( filename.indexOf(System.getProperty("file.separator"))<0 )
        {filename=app.getTmpDir()+filename;}
        String metaApp=frm.getProperty("MetadataApp");
        String metaFrm=frm.getProperty("MetadataCode");
        String metaCfg=frm.getProperty("ConfigCode");
        LuiDbConn lc=app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(),
                app.getAppUser());
        if( lc==null )
        {   app.msgWriter.write("LUI-00020", new String[] {". Lui:Null pointer detected!" });} 
        // The blob is in valueb of this element's FILE_NAME property row.
        String stmt="select valueb from lui_t_value where app_code='"+metaApp+"' and form_code='"+
                            metaFrm+"' and config_code='"+metaCfg+"' and element_code='"+
                            elcode+"' and property_code='FILE_NAME'";
        try
        {
            lc.readBlobToFile(stmt, filename);
        }
        catch (IOException ex)
        {
			app.msgWriter.write("LUI-00100", new String[] {filename, ex.getMessage() });
			return;
        }
        catch (SQLException ex)
        {   app.msgWriter.sqlError(lc,ex,pProp,stmt);
            return;
        }
        finally
        {
                app.metaConnPool.SetFree(lc);
        }
	}

	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }
}
