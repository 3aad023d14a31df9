/*
 * Checker that ICheckerFactory returns for unknown ids; each hook only prints one line to standard
 * output and leaves the context, request and map unchanged.
 */
package com.lanvebex.security.login.chkr;

import com.lanvebex.security.login.itf.IChecker;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public class DefaultChecker implements IChecker{


	/**
	 * initMap creates this class through its public no-argument constructor.
	 */
	public DefaultChecker()
	{
		// constructeur par dfaut obligatoire
	}

	@Override
	public void onBeforeConnect(Context i_ctx, HttpServletRequest i_request,
			Map<String, String> io_outPrms,
			boolean i_internalAuth) throws Exception {
		System.out.println("> onBeforeConnect ... DefaultChecker.");
	}

	@Override
	public void onAfterConnect(Context i_ctx, HttpServletRequest i_request,
			Map<String, String> i_prmMap,
			boolean i_internalAuth) throws Exception {
		System.out.println("> onAfterConnect ... DefaultChecker.");
	}
}
