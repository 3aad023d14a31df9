/*
 * Builds ServiceKeyBlackBox instances; the no-argument form uses an empty remote server URI.
 */
package com.calnera.infra.ws.keymgt.v2;

import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyBlackBox;

public class ServiceKeyBlackBoxFactory {

	public static IServiceKeyBlackBox getBBInstance() {
		return new ServiceKeyBlackBox("");
	}

	public static IServiceKeyBlackBox getBBInstance(String remoteServerURI) {
		return new ServiceKeyBlackBox(remoteServerURI);
	}

}
