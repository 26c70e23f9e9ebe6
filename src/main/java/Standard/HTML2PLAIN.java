/*
 * Plugin that returns an element's Value as plain text, stripping HTML through jsoup. It finds the
 * form the same way the other form plugins do and records the caller as a dependent of the
 * element's Value. On a LIST form in QBE mode, it prefers the query value entered for the current
 * row. A value equal to its data type's special null or empty-string symbol becomes empty before
 * conversion.
 */
package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.HashMap;

import luiserver.LuiAppElement;
import luiserver.LuiAppForm;
import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiDataType;
import luiserver.LuiPlugin;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HTML2PLAIN implements LuiPlugin {

    LuiApplication app;

    @Override
    public void setContext(LuiApplication pContext){
        app=pContext;
    }
    
    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
        return comp(pString, pProp, false);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        comp(pString, pProp, true);
    }
    
    /**
     * Returns null when the element or its Value property is missing, or when pFindOnly is set.
     * Returns an empty string when no form can be found.
     */
    public String comp(String pString, LuiAppProp pProp, boolean pFindOnly) throws LuiException, SQLException{
        LuiAppForm frm=pProp.ownerObj.getForm();
        if (frm==null){
            String curFrmID=app.getVal("FormID");
            if (!app.forms.containsKey(curFrmID)) return "";
            frm=app.forms.get(curFrmID);
        }
        if (pString.indexOf(".")!=-1){
            String frmID=pString.split("\\.", 2)[0];
            if (app.forms.containsKey(frmID)) {
                frm=app.forms.get(frmID);
                pString=pString.split("\\.", 2)[1];
            }
        }
        if (frm.elements.containsKey(pString)&&
            frm.elements.get(pString).properties.containsKey("Value")){
            frm.elements.get(pString).properties.get("Value").setDepend(pProp);
            if (pFindOnly) return null;
            else{
                // In QBE mode, a condition typed for the current row is returned instead of the
                // stored value, and that path skips the data type check.
                if ((frm.getType().equals("LIST"))&&
                    LuiString.NVL(frm.getVal("Is_QBE_Mode"), "N").equals("Y")){
                    String currentRow=frm.getVal("CurrentRow");
                    if (frm.listQBE.containsKey(currentRow)){
                        HashMap<String, String> rowQBE=frm.listQBE.get(currentRow);
                        if (rowQBE.containsKey(pString)) return html2plain(rowQBE.get(pString));
                    }            
                }
                String retval=LuiString.NVL(frm.elements.get(pString).properties.get("Value").getComputedProperty(), "");
                if (frm.elements.get(pString).properties.containsKey("DATA_TYPE")){
                    String ldt=frm.elements.get(pString).getProperty("DATA_TYPE");
                    // The data type decides which stored marker stands for an empty value; a value
                    // matching that marker is replaced by an empty string.
                    if ("SPEC_SYMBOL_FOR_NULL".equals(app.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)){
                        if (app.dataConverter.LuiDataTypes.get(ldt).nullSpecialSymbol.equals(retval)) retval="";
                    }
                    if ("SPEC_SYNBOL_FOR_EMPTY_STRING".equals(app.dataConverter.LuiDataTypes.get(ldt).emptyStringFromLuiMode)){
                        if (app.dataConverter.LuiDataTypes.get(ldt).emptyStringSpecialSymbol.equals(retval)) retval="";
                    }
                }
                return html2plain(retval);
            }
        }
        return null;
    }

    String html2plain(String pString){
        // jsoup parses the string as a document, and text() joins its text with normalized
        // whitespace. For example, <b>a</b> <i>b</i> gives a b.
        Document doc = Jsoup.parse(pString);
        return doc.text();
    }
}
