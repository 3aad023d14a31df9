/*
 * Hands out key black boxes through one lazily created factory. Both methods print and swallow a
 * PLMKeyException and return null in its place, so callers receive null when the driver cannot be
 * loaded.
 */
package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.itf.IPLMKeyBlackBox;

public final class PLMKeyBlackBoxFactory {
	private static PLMKeyBlackBoxFactory _instance;

	public synchronized static final PLMKeyBlackBoxFactory createInstance() {
		if (_instance == null)
			_instance = new PLMKeyBlackBoxFactory();
		return _instance;
	}

	private PLMKeyBlackBoxFactory() {
	}

	public IPLMKeyBlackBox createPLMKeyBlackBox() {
		IPLMKeyBlackBox result = null;
		try {
			result = PLMKeyBlackBox.getInstance();
		}
		catch(PLMKeyException e) { e.printStackTrace();}
		return result;
	}
	
	/**
	 * Returns the per-URI instance kept by PLMKeyBlackBox.
	 */
	public IPLMKeyBlackBox createPLMKeyBlackBox(String serverURI) {
		IPLMKeyBlackBox result = null;
		try {
			result = PLMKeyBlackBox.getInstance(serverURI);
		}
		catch(PLMKeyException e) { e.printStackTrace();}
		return result;
	}
}
