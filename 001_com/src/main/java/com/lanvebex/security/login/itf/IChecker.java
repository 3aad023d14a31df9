/*
 * Hooks named for the moments before and after a connect, each given the Context, the servlet
 * request, a string parameter map and an internal-authentication flag; either may throw.
 */
package com.lanvebex.security.login.itf;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public interface IChecker {

	public void onBeforeConnect(Context io_ctx,HttpServletRequest i_request,
			Map<String, String> i_prmMap,
			boolean i_internalAuth) throws Exception;

	public void onAfterConnect(Context i_ctx,HttpServletRequest i_request,
			Map<String, String> i_prmMap,
			boolean i_internalAuth) throws Exception;
}
