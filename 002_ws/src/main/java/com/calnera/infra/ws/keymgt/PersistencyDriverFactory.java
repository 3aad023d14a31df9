/*
 * Creates persistency drivers by reflection from the class name read through Sys.getEnvEx under
 * "PersistencyDriver", or from the M1 default when that is null. The default driver is kept in one
 * static field. Drivers for remote servers are kept per URI. Both methods are synchronized, so
 * each driver is created at most once per process unless creation fails.
 */
package com.calnera.infra.ws.keymgt;

import com.calnera.infra.ws.keymgt.exceptions.PLMKeyException;
import com.calnera.infra.ws.keymgt.itf.IPersistencyDriver;
import com.calnera.jsystem.util.Sys;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class PersistencyDriverFactory
{
    private static IPersistencyDriver _ppr;
    private static Hashtable _remoteServerDrivers = null;
    private static final String sDefaultPersistencyProvider = "com.calnera.infra.ws.keymgt.psty.M1PersistencyDriver";
    private static final String sDefaultMemProvider = "com.calnera.infra.ws.keymgt.psty.InMemoryDriver";

    public synchronized static IPersistencyDriver getProviderInstance() throws PLMKeyException
    {
        if(_ppr != null)
            return _ppr;
        String sPersistencyProvider = Sys.getEnvEx("PersistencyDriver");
        if(sPersistencyProvider == null)
            sPersistencyProvider = sDefaultPersistencyProvider;
        try
        {
            // Requires a public no-argument constructor.
            _ppr = (IPersistencyDriver)Class.forName(sPersistencyProvider).newInstance();
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
            // _ppr stays null on every failure path, so the next call tries again.
            throw new PLMKeyException("Error the class " + sPersistencyProvider + " could not be found", e);
        }
        catch(InstantiationException e)
        {
            e.printStackTrace();
            throw new PLMKeyException("Error the class " + sPersistencyProvider + " could not be instantiated", e);
        }
        catch(IllegalAccessException e)
        {
            e.printStackTrace();
            throw new PLMKeyException("Error the class " + sPersistencyProvider + " could not be accessed", e);
        }
        return _ppr;
    }
    
    public synchronized static IPersistencyDriver getProviderInstance(String serverURI) throws PLMKeyException
    {
        if(_remoteServerDrivers == null)
            _remoteServerDrivers = new Hashtable();
        IPersistencyDriver drv = (IPersistencyDriver)_remoteServerDrivers.get(serverURI);
        if(drv != null)
            return drv;
        String sPersistencyProvider = Sys.getEnvEx("PersistencyDriver");
        if(sPersistencyProvider == null)
            sPersistencyProvider = sDefaultPersistencyProvider;
        try
        {
            Class c = Class.forName(sPersistencyProvider);
            // Remote drivers need a public constructor taking the URI as a single String.
            Constructor cc = c.getConstructor(String.class);
            drv = (IPersistencyDriver)cc.newInstance(serverURI);
            // Only drivers that were built successfully are stored, so a failed URI is retried on
            // its next request.
            _remoteServerDrivers.put(serverURI, drv);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Every reflective failure, including a missing String constructor, is reported as one
            // PLMKeyException carrying the cause.
            throw new PLMKeyException("Error a persistency driver could not be instantiated " + e.getLocalizedMessage(), e);
        }
        return drv;
    }
}
