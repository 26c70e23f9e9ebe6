/*
 * Switches the application's current language to the value passed in; compute also returns the
 * name of the language that is current afterwards, while execute only switches it.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class Language implements LuiPlugin {

	LuiApplication app;

	@Override
	public void setContext(LuiApplication pContext) {
		app = pContext;
	}

	@Override
	public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
		app.setCurrentLANG(pString);
		return app.NLS.currentLang.name;
	}

	@Override
	public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
		app.setCurrentLANG(pString);
	}

	@Override
	public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
	
	}
	
}
