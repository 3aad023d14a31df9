/*
 * Declares no methods, so it serves only as a type.
 */
package com.calnera.infra.ws.keymgt.def;

public interface IXMLSchema
{
}
