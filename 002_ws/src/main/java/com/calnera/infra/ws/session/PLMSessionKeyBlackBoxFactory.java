package com.calnera.infra.ws.session;

import com.calnera.infra.ws.session.itf.IPLMSessionKeyBlackBox;

/**
 * This is the singleton factory of session key blackboxes.
 */
public final class PLMSessionKeyBlackBoxFactory
{
	//Singleton implementation - singleton instance
	private static PLMSessionKeyBlackBoxFactory _instance = null;

	/**
	 * Gets the singleton instance of the session key blackbox factory.
	 *
	 * @return the session key blackbox factory
	 */
	public static synchronized PLMSessionKeyBlackBoxFactory createInstance ()
	{
		// The synchronized method keeps lazy creation to a single factory instance.
		if (_instance == null)
			_instance = new PLMSessionKeyBlackBoxFactory();
		return _instance;
	}

	/**
	 * Constructor
	 */
	private PLMSessionKeyBlackBoxFactory ()
	{
	}

	/**
	 * Create a session key blackbox by factory
	 *
	 * @return the session key blackbox
	 */
	public IPLMSessionKeyBlackBox createSessionKeyBlackBox()
	{
	    // Every call returns the same shared blackbox, never a new one.
	    return PLMSessionKeyBlackBox.getInstance();
	}
}
