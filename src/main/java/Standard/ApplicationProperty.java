/*
 * Reads and sets application properties. A read looks in the in-memory property map first. On a
 * miss it asks the metabase for the in_memory flag and the language-specific value, stores the
 * value through addProperty, and keeps the entry only when the flag is Y, registering the caller's
 * property as its dependant. A write parses 'name=value' and stores it, and DEBUG_MODE is also
 * copied into the session. findDependency takes the same path as a read but ignores the value.
 */
package Standard;

import LuiCollection.LuiString;

import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

/**
 *
 *implements <code>S_ApplicationProperty(ParName)</code> lui-function<br>
 *return appplication Property value (first from memory then from metabase)<br>
 *and registrate this property as dependent for this function<br>
 *<br><code>S_ApplicationProperty(x)=client</code> sets into x value 'client'<br>
 *<br><code>S_ApplicationProperty(x)</code> returns value of property
 */
public class ApplicationProperty  implements LuiPlugin  {
    LuiApplication app;
    @Override
    public void setContext(LuiApplication pContext) {
        app=pContext;
    }
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
       return comp(pString, pProp,false);
    }
    /**
     * pFindOnly only shortens the cache-hit branch; on a miss the metabase is still queried and
     * the value produced.
     */
    private String comp(String pString, LuiAppProp pProp,boolean pFindOnly) throws LuiException, SQLException {
        if(app.properties.containsKey(pString)){
          app.properties.get(pString).setDepend(pProp);
          if(pFindOnly) return null;
          return LuiString.NVL(app.properties.get(pString).getComputedProperty(), "");
        }
        LuiDbConn lc=null;
        try{
            lc=app.metaConnPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
            // property code as SQL string literal content
            String quotedCode=pString==null?null:pString.replace("'", "''");
            String in_memory=lc.getSelectResult("select in_memory from lui_t_application_property where "
                    + "app_code='"+app.code+"' and code='"+quotedCode+"'");
            // A property with no row in lui_t_application_property is treated as held in memory.
            if(in_memory==null) in_memory="Y";
            String dbv=lc.getSelectResult("select lui_f_get_application_property('"+app.code+"','"+quotedCode+"','"+app.NLS.currentLang.code+"')");
            LuiAppProp p=app.addProperty(pString,LuiString.NVL(dbv,""));
            // The returned value is read back through getProperty after addProperty rather than
            // taken from the raw database text.
            dbv=app.getProperty(pString);
            // When in_memory is not Y the entry is removed again, so no dependency is recorded and
            // the next read goes back to the metabase.
            if (in_memory.equals("Y"))
                p.setDepend(pProp);
            else
                app.properties.remove(pString);
            return LuiString.NVL(dbv,"");/*from Application Property*/
        } finally{
            if(lc!=null){
                app.metaConnPool.SetFree(lc);
            }
        }
    }
    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        pString=LuiString.LTrim(pString);
        // The argument must contain '='; only the text before the first '=' is the name, so
        // 'x=client' stores 'client' under x and 'a=b=c' stores 'b=c' under a.
        int eq=pString.indexOf("=");
        String pc=pString.substring(0, eq);
        String v=pString.substring(eq+1);
        app.addProperty(pc,v);
        if("DEBUG_MODE".equals(pc)&&app.luiSession!=null){
            app.luiSession.setSessionProp(pc, v);
        }
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        comp(pString, pProp,true);
    }
}
