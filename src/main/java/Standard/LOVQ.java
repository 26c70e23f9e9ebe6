/*
 * Runs a SQL query for a list-of-values dialog, sends its rows to the client in pages of up to
 * 1000, and serves the dialog's follow-up events until the user picks a row. compute opens a
 * cursor on the connection named by getAppConnAndStmt, decides which columns are shown, and sends
 * the LOV command with a first page. It then loops flushing commands and reading events: sort,
 * filter and expand events rerun the query, NextPartLOV sends another page, ChoiceLOV returns the
 * chosen row's ID. Cursor, connection, row counters and the IDs already sent live in fields shared
 * across these events.
 */
package Standard;

import LuiCollection.LuiCollection_2;
import LuiCollection.LuiString;

import LuiDbInterface.ColInfo;
import LuiDbInterface.LuiDbConn;

import LuiExceptionMsg.LuiException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import luiserver.LuiAppConn;
import luiserver.LuiAppProp;
import luiserver.LuiAppWFE;
import luiserver.LuiApplication;
import luiserver.LuiClCommand;
import luiserver.LuiClCommandGroup;
import luiserver.LuiClCommandWriter;
import luiserver.LuiClEvent;
import luiserver.LuiClEventReader;
import luiserver.LuiParser;
import luiserver.LuiPlugin;

public class LOVQ implements LuiPlugin {

	/**
	 * Maximum number of rows sent per page, both for the first page and for every NextPartLOV or
	 * rerun.
	 */
	private static final int PAGESIZE = 1000;
	/**
	 * Name passed to getOffsetColumn and setOffsetClause for the extra column used to page through
	 * results in pooled ('C') sessions.
	 */
	public static final String OFF$SET = "off$set";
	LuiApplication app;
	LuiClEvent ev;
	LuiClCommandWriter cw;
	LuiClEventReader er;
	Integer cursor = null;
	LuiAppConn appConn;
	LuiDbConn lc = null;
	int rowsFetched = 0;
	int rowsInPage = 0;
	Integer rowStatusIndex = null;
	/**
	 * True while the last fetch still returned a row, meaning the page filled up before the cursor
	 * ran out; NextPartLOV only fetches more when it is set.
	 */
	boolean notLastRow = false;
	boolean notDisplayIfOneRow = false;
	boolean notDisplayifNoRows = false;
	ArrayList<String> row = null;
	/**
	 * IDs of every row sent to the client; ExpandLOV is ignored for IDs not in this set.
	 */
	HashSet<String> rowIds = new HashSet<String>();

	@Override
	public void setContext(LuiApplication pContext) {
		app = pContext;
		er = app.eventReader;
		cw = app.commandWriter;
	}

	@Override
	public String compute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
		
		rowStatusIndex = null;
		rowsFetched = 0;
		notLastRow = false;
		notDisplayIfOneRow = false;
		notDisplayifNoRows = false;
		rowIds.clear();
		String frmID = "";
		String OrderByClause = "";
		String whereClause= "";		

		if (pProp != null) {
			LuiAppWFE el = pProp.ownerObj;
			if (el != null) {
				frmID = el.getForm().getFormID();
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

		String parent_node = "";
		
		if (LuiString.is_null(pString))
			return "";

		LuiClCommand XMLcmd = null;
		LuiClCommandGroup XMLcg = null;
		
		String title = "";
		LuiCollection_2 headline = new LuiCollection_2("");
		ColInfo cf = null;

		// Index 0 is the key of the user connection, index 1 the statement text, which is unmasked
		// and run first with an empty parent node.
		ArrayList<String> acstmt = app.getAppConnAndStmt(pString,"",frmID);
		String stmt=LuiParser.reMask(acstmt.get(1));
		stmt = stmt.replace("{PARENT_NODE}", parent_node);
		
		// Markers anywhere in the statement text switch off the dialog when the query yields
		// exactly one row or no rows.
		if (LuiString.like(stmt, "%notDisplayIfOneRow%")) notDisplayIfOneRow = true;
		if (LuiString.like(stmt, "%notDisplayifNoRows%")) notDisplayifNoRows = true;
		
		app.log.addRecord("LOV",
				app.NLS.NLS("RUS:Вызов списка значений для;ENG:List of values for;") + " " + (pProp == null ? "" : pProp.getGenesis()),
				stmt, frmID);
		
		appConn = app.userDbConnections.get(acstmt.get(0));
		// In session mode 'C' a connection is borrowed from the pool and returned after each
		// query; otherwise the session's current connection stays in use and the cursor remains
		// open between events.
		if (appConn.getSessionMode() == 'C') {
			lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(),  app.getAppUser());
		}
		else {
			lc= appConn.currentConnection; 
		}
		if(lc==null){
			app.msgWriter.write("LUI-00020",new String[]{". Lui:Null pointer detected!"});
		}
		try {
			
			cursor = lc.CursorOpen(stmt); 
			
			int cols = lc.CursorGetCols(cursor);
			ArrayList<ColInfo> ColsInfo = lc.CursorGetColsInfo(cursor); 
			// cols and ColsInfo are read from the unwrapped query, so the offset column appended
			// here falls beyond index cols-1 and is never shown.
			if (LuiString.is_not_null( lc.getOffsetColumn(OFF$SET)) && appConn.getSessionMode()=='C' ){
				stmt="select q$O.*,"+lc.getOffsetColumn(OFF$SET) +" from ("+stmt+")q$O";
				
				lc.CursorClose(cursor);
				cursor = lc.CursorOpen(stmt); // reopen with the offset column added
			}
			// A column is hidden by blanking its name; the loops below hide ROW_STATUS, NUMBER
			// columns without a kept alias, and, once any alias is found quoted in the statement,
			// every column whose alias was cleared.
			boolean aliasy_est = false;
			for (int i = 0; i < cols; i++) {
				cf = ColsInfo.get(i);
				cf.columnClassName = LuiString.NVL(cf.alias, cf.name);
				if (LuiString.is_null(cf.name) &&  LuiString.is_not_null(cf.alias))  ColsInfo.get(i).name = cf.alias;
				// ROW_STATUS is not displayed; its index is remembered so getRowType can read each
				// row's type from it.
				if (ColsInfo.get(i).alias.toUpperCase().equals("ROW_STATUS")) {
					ColsInfo.get(i).name = "";
					rowStatusIndex = i;
				}
				// An alias is kept only if it appears inside double quotes in the statement text,
				// searching from the second character; e.g. alias City matches "City" or "City
				// name".
				Pattern pattern = Pattern.compile("\"" + Pattern.quote(cf.alias) + "[^\"]*\"", Pattern.MULTILINE);
			    Matcher matcher = pattern.matcher(stmt);
			    if (matcher.find(1)) aliasy_est = true;
				else ColsInfo.get(i).alias = ""; //remove alias to allow later correct attribution for displaying of column
				
				
	            if( (ColsInfo.get(i).LuiDATATYPE.equals("NUMBER")) && ColsInfo.get(i).alias.equals("") ) ColsInfo.get(i).name = "";
				             
			}
			for (int i = 0; i < cols; i++) {

	            if( i<1 && (ColsInfo.get(i).LuiDATATYPE.equals("NUMBER")) && ColsInfo.get(i).alias.equals("") ) ColsInfo.get(i).name = ""; // first column in cursor without alias name
	            if( aliasy_est && ColsInfo.get(i).alias.equals("")) ColsInfo.get(i).name = ""; // in case if any alias (not null) founded, other aliases with value=null not must be construct
				             
			}
			
			XMLcg = cw.addGroup("LOVQ");
			XMLcmd = XMLcg.addCommand("LOV");
			// The title is the text between [TITLE: and the first ] in the statement; e.g.
			// [TITLE:Cities] gives Cities. If the first ] comes earlier or nothing lies between
			// them, the localized default is used.
			int startTitle = stmt.indexOf("[TITLE:");
			int endTitle = stmt.indexOf("]");
			if (startTitle != -1 && endTitle != -1 && startTitle+7 < endTitle) { title = stmt.substring(startTitle+7, endTitle); } 
			XMLcmd.addScaPar("Title", LuiString.NVL(title,app.NLS.NLS("RUS:Выберите;ENG:Choose;")));

			headline.clear();
			// Column headers are keyed COL plus the cursor index, so hidden columns leave gaps
			// (COL0, COL2, ...), and the same keys are used for row values and filter conditions.
			for (int i = 0; i < cols; i++) {
				cf = ColsInfo.get(i);
				if (!cf.name.equals("")) {
					headline.Add_Element("COL" + String.valueOf(i), app.NLS.NLS(ColsInfo.get(i).alias));
					
				} // if !cf.name.equals("") end
			} // for (int i = 0; i < cols; i++) end
			XMLcmd.addScaPar("HeadLines", headline.toString());
			
			rowsInPage = 0;
			for(int pr = 0; pr < PAGESIZE; pr++) {
				notLastRow = lc.CursorNextRow(cursor);
				// Only on the very first fetch: an empty result with notDisplayifNoRows drops the
				// dialog and returns an empty string, or breaks when the current form has a
				// current action.
				if(!notLastRow && rowsFetched==0 && notDisplayifNoRows) {
					cw.removeGroup("LOVQ");
					
					String FormID = app.getVal("FormID");
					if (LuiString.is_not_null("FormID") && app.forms.containsKey(FormID)
							&& LuiString.is_not_null( app.forms.get(FormID).getVal("CurrentAction") ) ) throw new LuiException("break", "", "", "", null, "", app);
					return "";
				}
				if ( notLastRow ) {
					rowsFetched++;
					rowsInPage++;
					
					row = lc.CursorGetRow(cursor);
					
					XMLcmd = XMLcg.addCommand("RowLOV");
					XMLcmd.addScaPar("Type", getRowType());
					XMLcmd.addScaPar("ID", row.get(0));
						
					headline.clear();
					for (int i = 0; i < cols; i++) {
						cf = ColsInfo.get(i);
						if (!cf.name.equals("")) {
							headline.Add_Element("COL" + String.valueOf(i), row.get(i));
								   

						} // if !cf.name.equals("") end
					} // for (int i = 0; i < cols; i++) end
					rowIds.add(row.get(0));
		
					XMLcmd.addScaPar("Context", headline.toString()); 
				}
				else {
					// IsLast goes on the last RowLOV of the page; an empty page gets none.
					if (rowsInPage > 0)
						XMLcmd.addScaPar("IsLast", "Y");
					break;
				}
			}
			// Exactly one row with notDisplayIfOneRow skips the dialog and returns column 0 read
			// from the cursor.
			if(!notLastRow && rowsFetched==1 && notDisplayIfOneRow) {
				cw.removeGroup("LOVQ");
				return lc.CursorGetRow(cursor).get(0);
			}

			// Pooled connections are released before waiting for the user, which is why later
			// events reopen the query.
			if (appConn.getSessionMode() == 'C') {
				lc.CursorClose(cursor);
				appConn.connPool.SetFree(lc);
				lc=null;
				cursor = null;
			}
			
			app.changes();

			app.getSeance().remZeroCmd();
			app.getSeance().remFrmWinApp();
			
			// Each turn flushes pending commands, reads one event and handles it; an absent event
			// ends the call with an empty string.
			while (true) {
				cw.flush();
				er.readEventsII();
				ev = er.getEvent();
				if (ev == null)
					return "";

				
				switch (ev.name) {
				case "ChoiceLOV":
					return ev.getParValue("ID");
				// Cancel only throws break when the form has a current action; otherwise the loop
				// keeps waiting.
				case "CancelLOV":
					String FormID = app.getVal("FormID");
					if (LuiString.is_not_null("FormID") && app.forms.containsKey(FormID)
							&& LuiString.is_not_null( app.forms.get(FormID).getVal("CurrentAction") ) ) throw new LuiException("break", "", "", "", null, "", app);
					break;
				case "ExpandLOV":
				case "SetSortLOV":
				case "LivePickLOV":
					// These three events reacquire the connection, rebuild the statement and send
					// a fresh page into a new command group.
					if (ev.name.equals("ExpandLOV") && !rowIds.contains(ev.getParValue("ID")))
						break;
	
					if (appConn.getSessionMode() == 'C') {
						lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
						
						if(lc==null){
							app.msgWriter.write("LUI-00020",new String[]{". Lui:Null pointer detected!"});
						}
					}
					else {
						lc.CursorClose(cursor);					    
					}
					// Expand reruns the base query with {PARENT_NODE} set to the clicked row's ID;
					// the rows sent get a Parent parameter.
					if ( ev.name.equals("ExpandLOV") ) {
							parent_node = ev.getParValue("ID");
							stmt=LuiParser.reMask(acstmt.get(1));
							stmt = stmt.replace("{PARENT_NODE}", parent_node);
							if (LuiString.is_not_null( lc.getOffsetColumn(OFF$SET)) && appConn.getSessionMode()=='C' )
								stmt="select q$O.*,"+lc.getOffsetColumn(OFF$SET) +" from ("+stmt+")q$O";
					}
					else if (ev.name.equals("SetSortLOV")) {
						String OrderBy = ev.getParValue("OrderBy");
								
					  	OrderByClause = "";
					  	// OrderBy names a column key, descending with a leading minus; the number
					  	// after COL is shifted to a 1-based SQL position, e.g. COL2 gives order by
					  	// 3 and -COL2 gives order by 3 desc.
					  	if ( LuiString.like(OrderBy, "-%") ) {
					        OrderByClause = " order by ";
					        OrderByClause = OrderByClause + String.valueOf( Integer.valueOf(OrderBy.substring(4)).intValue() + 1 ) + " desc";
					  	}
					  	else
					  	{
					        OrderByClause = " order by ";
					        OrderByClause = OrderByClause + String.valueOf( Integer.valueOf(OrderBy.substring(3)).intValue() + 1 );
					  	}
					}
					else {
						// Builds a prefix filter from the Conditions parameter, one condition per
						// shown column, joined with and; e.g. COL1 = O'B on alias Name gives
						// "Name" like 'O''B%'.
						int wheremembers = 0;
					    String Cond;

					    whereClause = "";
						
					    for (int i = 0; i < cols; i++) {
							cf = ColsInfo.get(i);
							if (!cf.name.equals("")) {
					      	Cond = ev.getParKeyValue("Conditions", "COL" + String.valueOf(i));
					      	if ( LuiString.is_not_null(Cond) ) {
					      		Cond = Cond.replace("'", "''");
					      		if ( wheremembers > 0 ) {
					      			whereClause = whereClause + " and ";
					        	}
					      		if ( LuiString.is_not_null(cf.alias) ) 
					      			whereClause = whereClause + "\"" + cf.alias + "\" like '" + Cond + "%'";
					        	else 
					        		whereClause = whereClause + cf.name + " like '" + Cond + "%'";
					      	}
							} //if !cf.name.equals("")
					    } // for end

					    if ( LuiString.is_not_null(whereClause) ) whereClause = " where " +  whereClause;
	
					}
				  
				  XMLcg = cw.addGroup("LOVQ_SORTorFILTERorEXPAND");
					
					// Sort and filter replace the list, so a ClearLOV command precedes their rows;
					// an expand adds child rows without clearing.
					if (!ev.name.equals("ExpandLOV")) 
						XMLcmd = XMLcg.addCommand("ClearLOV");
										
				    // whereClause and OrderByClause persist across events, so a filter and a sort
				    // combine, and both also apply to later expands.
				    if(LuiString.is_not_null(whereClause) || LuiString.is_not_null(OrderByClause) ) {
				    	stmt = "select q$1.*";						
						if (LuiString.is_not_null(lc.getOffsetColumn(OFF$SET)) && appConn.getSessionMode()=='C' )
							stmt=stmt+","+lc.getOffsetColumn(OFF$SET);
						stmt = stmt + " from (" +LuiParser.reMask(acstmt.get(1)).replace("{PARENT_NODE}", parent_node) + ")q$1" + whereClause + OrderByClause;
				    }
					else {
						stmt=LuiParser.reMask(acstmt.get(1)).replace("{PARENT_NODE}", parent_node);
						if (LuiString.is_not_null( lc.getOffsetColumn(OFF$SET)) && appConn.getSessionMode()=='C' )
							stmt="select q$O.*,"+lc.getOffsetColumn(OFF$SET) +" from ("+stmt+")q$O";
					}
					
					cursor = lc.CursorOpen(stmt);
					rowsFetched = 0;
					rowsInPage = 0;
					for (int pr = 0; pr < PAGESIZE; pr++) {
						notLastRow = lc.CursorNextRow(cursor);
						if (notLastRow) {
							rowsFetched++;
							rowsInPage++;

							row = lc.CursorGetRow(cursor);
							
							XMLcmd = XMLcg.addCommand("RowLOV");
							XMLcmd.addScaPar("Type", getRowType());
							XMLcmd.addScaPar("ID", row.get(0));
							headline.clear();
							for (int i = 0; i < cols; i++) {
								cf = ColsInfo.get(i);
								if (!cf.name.equals("")) {
								headline.Add_Element("COL" + String.valueOf(i), app.NLS.NLS(row.get(i)));
								} //if !cf.name.equals("")
							} // for end
				
							XMLcmd.addScaPar("Context", headline.toString());
							if(LuiString.is_not_null(parent_node)) XMLcmd.addScaPar("Parent", parent_node);
							rowIds.add(row.get(0));
						}
						else {
							if (rowsInPage > 0)
								XMLcmd.addScaPar("IsLast", "Y");
							break;
						}
					}
					if (appConn.getSessionMode() == 'C') {
						lc.CursorClose(cursor);
						appConn.connPool.SetFree(lc);
						lc=null;
						cursor = null;
					}
					
					break;
				case "NextPartLOV":
					// In mode 'C' the query is reopened with an offset of rowsFetched so it
					// continues after the rows already sent; otherwise the open cursor keeps
					// reading.
					if (notLastRow) {
						if (appConn.getSessionMode() == 'C') {
							lc = appConn.connPool.GetFree(app.NLS.currentLang.locale, app.NLS.currentLang.code, app.code, app.getLuiSessionID(), app.getAppUser());
							if(lc==null){ app.msgWriter.write("LUI-00020",new String[]{". Lui:Null pointer detected!"}); }
							cursor = lc.CursorOpen(lc.setOffsetClause(stmt, OFF$SET, "", rowsFetched));  
						}
						rowsInPage = 0;
						for(int pr = 0; pr < PAGESIZE; pr++) {
							notLastRow = lc.CursorNextRow(cursor);
							if ( notLastRow ) {
								// The LOVQ_NEXTPART group is created only once a row arrives, so
								// an empty next part sends nothing.
								if (rowsInPage == 0) XMLcg = cw.addGroup("LOVQ_NEXTPART");
								rowsFetched++;
								rowsInPage++;
								
								row = lc.CursorGetRow(cursor);
								
								XMLcmd = XMLcg.addCommand("RowLOV");
								XMLcmd.addScaPar("Type", getRowType());
								XMLcmd.addScaPar("ID", row.get(0));
								headline.clear();
								for (int i = 0; i < cols; i++) {
									cf = ColsInfo.get(i);
									if (!cf.name.equals("")) {
									headline.Add_Element("COL" + String.valueOf(i), app.NLS.NLS(row.get(i)));
									} //if !cf.name.equals("")
								} // for end
								rowIds.add(row.get(0));
				
								XMLcmd.addScaPar("Context", headline.toString()); 
							}
							else {
								if (rowsInPage > 0)
									XMLcmd.addScaPar("IsLast", "Y");
								break;
							}
						}
						if (appConn.getSessionMode() == 'C') {
							lc.CursorClose(cursor);
							appConn.connPool.SetFree(lc);
							lc=null;
							cursor = null;
						}
					}
									
					break;
				// Unrelated events are appended to the application's event list so they are
				// handled after the dialog.
				default:
					if ( !ev.name.equals("ChoiceLOV") && !ev.name.equals("CancelLOV") ) {
	
						app.eventReader.eventList.add(ev);
				   	}
				break;
				}
			}
		}
		catch (SQLException ex) {
			// SQL errors are reported through the message writer together with the statement being
			// run, and the call returns an empty string.
			app.msgWriter.sqlError(lc, ex, pProp, LuiString.NVL(stmt, pString));
			return "";
		}
		finally {
		    // Releases whatever is still held; paths that already returned a pooled connection set
		    // lc to null so it is not freed twice.
		    if ( lc != null ) {
		        if (cursor != null && lc.CursorisOpen(cursor)) lc.CursorClose(cursor);
		      if (appConn.getSessionMode() == 'C') appConn.connPool.SetFree(lc);
		    }
		}

	}

	@Override
	public void execute(String pString, LuiAppProp pProp) throws LuiException, SQLException {
		compute(pString, pProp);
	}

	@Override
	public void findDependency(String pString, LuiAppProp pProp) throws LuiException, SQLException {
	
	}
	
	private int fetch_portion() {
		return 0;
	}
	
	/**
	 * Maps the ROW_STATUS value of the current row to a client row type: 0 Text, 2 Tree, 3 Combo,
	 * anything else or no such column Leaf.
	 */
	private String getRowType() {
		if (rowStatusIndex == null) return "Leaf";
		switch (row.get(rowStatusIndex)) {
		case "0" :
			return "Text";
		case "2" :
			return "Tree";
		case "3" :
			return "Combo";
		}
		return "Leaf";
	}

}
