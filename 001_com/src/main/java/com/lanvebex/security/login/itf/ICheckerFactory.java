/*
 * Maps login ids to IChecker instances, building the map on the first lookup by loading one class
 * per id from the chkr package. getIChecker falls back to the "Default" entry for an unknown id.
 * initMap fills a local HashMap and assigns the volatile field only once the map is complete, and
 * it checks again under the class lock so that concurrent first calls build the map once.
 */
package com.lanvebex.security.login.itf;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;

import java.util.HashMap;
import java.util.Map;

public class ICheckerFactory {

	/**We use a V2ServiceKey trace for V6LOGIN trace.*/
	public static final String TRACE = "V2ServiceKey" ;
	private static CATIMonitor _monitor = CATMonitorManager.get(TRACE);
	
	private static final String CHKR_PK = "com.lanvebex.security.login.chkr";
	
	/**
	 * getIChecker reads index 3 as the fallback, so "Default" must stay in that position.
	 */
	private static final String [] ids = {
		"V6LOGIN", "PDSLOGIN" , "CLOUDLOGIN", "Default"
	};

	private static volatile Map< String, IChecker> _checkers;
	
	public static IChecker getIChecker(String i_id) throws Exception{
		if(_monitor.isTracing(1))
		{
			_monitor.traceText(">ICheckerFactory.getIChecker ("+i_id+".");
		}
		if(_checkers == null)
		{
			// init map
			initMap();
		}
		
		IChecker out = _checkers.get(i_id);
		if(out==null)
		{
			if(_monitor.isTracing(1))
			{
				_monitor.traceText("No checker found for this ID.Get the default one");
			}
			// This is null if DefaultChecker itself failed to load, since failed classes are
			// skipped.
			out = _checkers.get(ids[3]);
		}
		else
		{
			if(_monitor.isTracing(1))
			{
				_monitor.traceText("Checker found for this ID.");
			}
		}
		return out;
	}

	private synchronized static void initMap() {
		if(_checkers != null)
			return;
		if(_monitor.isTracing(1))
		{
			_monitor.traceText("init ICheckers map.");
		}
		// the map is published once it is filled
		Map< String, IChecker> checkers = new HashMap<String, IChecker>(4);
		for(String st : ids)
		{
			// For example, "V6LOGIN" gives com.lanvebex.security.login.chkr.V6LOGINChecker.
			String className = CHKR_PK + '.' +st+ "Checker";
			IChecker checker;
			try 
			{
				checker = (IChecker)(Class.forName(className).newInstance());
				if(_monitor.isTracing(1))
				{
					_monitor.traceText("class instantiation : \""+className+"\" succeeded. Put it in map.");
				}
				// An id whose class cannot be found or instantiated is left out of the map, and
				// lookups for it then fall back to the default.
				checkers.put(st, checker);
			} catch (InstantiationException e) 
			{
				System.out.println("Failed to instantiate class :\""+className+"\": ignore it.");
			} catch (IllegalAccessException e) 
			{
				System.out.println("Failed to access class :\""+className+"\": ignore it.");
			} catch (ClassNotFoundException ce)
			{
				System.out.println("Class not found :\""+className+"\": ignore it.");
				// dans ce cas la on ignore
			}
		}
		_checkers = checkers;
	}
}
