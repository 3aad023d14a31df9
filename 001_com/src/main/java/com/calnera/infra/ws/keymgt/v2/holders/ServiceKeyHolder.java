package com.calnera.infra.ws.keymgt.v2.holders;

import com.calnera.infra.ws.keymgt.v2.ServiceKey;

/**
 * Holder for the {@link ServiceKey} implementation, used as output parameter of the service key
 * generation.
 * 
 */
public class ServiceKeyHolder {
  private ServiceKey _value;


  /**
   * Returns the Service Key value
   * 
   * @return the Serice Key value
   */
  public ServiceKey getValue() {
    return _value;
  }


  /**
   * Sets the ServiceKey
   * 
   * @param key the ServiceKey value
   */
  public void setValue(ServiceKey key) {
    _value = key;
  }


}
