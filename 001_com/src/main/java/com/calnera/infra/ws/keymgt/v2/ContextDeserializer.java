/*
 * Turns XML into a Context in two steps: the parent deserializer reads a ServiceKey, then the
 * black box from ServiceKeyBlackBoxFactory converts that key into a Context.
 */
package com.calnera.infra.ws.keymgt.v2;

import com.calnera.infra.ws.keymgt.v2.exceptions.ServiceKeyException;
import com.calnera.infra.ws.keymgt.v2.itf.IServiceKeyBlackBox;
import com.calnera.jsystem.ws.XmlDeserializationException;

import java.io.Reader;

import matrix.db.Context;

public class ContextDeserializer extends ServiceKeyDeserializer 
{

    @Override
    public Object deserialize(Reader aReader) throws XmlDeserializationException 
    {
        ServiceKey sk = (ServiceKey)super.deserialize(aReader);
        // A null key stops here, before the black box is asked for a conversion.
        if (sk == null)
		{
			throw new XmlDeserializationException("Error during ServiceKey to deserialization: null value.");
		}

		IServiceKeyBlackBox bb = ServiceKeyBlackBoxFactory.getBBInstance();
		
		Context context  = null;
		try
		{
			context = (Context) bb.getContextFromKey(sk);
		}
		catch (ServiceKeyException ske)
		{
			// The ServiceKeyException is kept as the cause, so callers only handle one exception
			// type.
			throw new XmlDeserializationException("Error during ServiceKey to Context conversion.", ske);
		}
		
		return context;
    }

}
