package Standard;

import LuiCollection.LuiString;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class NLS implements LuiPlugin{
    LuiApplication app;
    

    public void setContext(LuiApplication pContext) {
        app = pContext;
    }

    @Override
    public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
        if (LuiString.is_null(pString))
                return "";
        int cb;
        String sCode = app.NLS.currentLang.code; //по умолчанию теущий язык
        String lCode;  //Код языка из формулы
        //если в формуле не указан код языка, значит на новый язык переключаться не нужно,
        //надо отернться теущий
        if (pString.charAt(0) == '(') { //Проверка на наличие кода языка в начале формулы
            cb = pString.indexOf(")");
            if (cb > 0) {

                lCode = pString.substring(1, cb);
                //проверка на наличие в списке поддерживаемых языков указанного кода
                if (app.NLS.langList.containsKey(lCode)) {
                    sCode = lCode;
                    pString = pString.substring(cb + 1);
                }
            }
        }
        return app.NLS.NLS(pString, sCode);
    }

    @Override
    public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException{
    
    }

    @Override
    public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
    
    }
}
