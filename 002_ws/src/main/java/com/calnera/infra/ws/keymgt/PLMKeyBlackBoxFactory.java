package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.itf.IPLMKeyBlackBox;

public final class PLMKeyBlackBoxFactory {
	private static PLMKeyBlackBoxFactory _SKBBF;

	public synchronized static final PLMKeyBlackBoxFactory createInstance() {
		if (_SKBBF == null)
			_SKBBF = new PLMKeyBlackBoxFactory();
		return _SKBBF;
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
	
	public IPLMKeyBlackBox createPLMKeyBlackBox(String serverURI) {
		IPLMKeyBlackBox result = null;
		try {
			result = PLMKeyBlackBox.getInstance(serverURI);
		}
		catch(PLMKeyException e) { e.printStackTrace();}
		return result;
	}
}
