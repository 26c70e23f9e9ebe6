/*
 * Exposes decryption as a computed value. compute returns app.crypter's decryption of its argument
 * only when the application's decr flag is set, and otherwise returns a fixed mask of eight
 * asterisks.
 */
package Standard;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;

import luiserver.LuiAppProp;
import luiserver.LuiApplication;
import luiserver.LuiPlugin;

public class DECR implements LuiPlugin
{
	LuiApplication app;

	@Override public void setContext(LuiApplication pContext) { this.app=pContext;}
	@Override public String compute(String pString,LuiAppProp pProp) throws LuiException, SQLException
	{
			if ( app.decr )
			{
				return app.crypter.decrypt( pString );
			}
			return "********";
	}
	@Override public void execute(String pString,LuiAppProp pProp) throws LuiException, SQLException	{ }
	@Override public void findDependency(String pString,LuiAppProp pProp) throws LuiException, SQLException{ }
}
