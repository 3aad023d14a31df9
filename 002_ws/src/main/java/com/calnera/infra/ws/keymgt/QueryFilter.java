/*
 * Carries no data; it is the filter argument type of the black box's filter-based query methods.
 */
package com.calnera.infra.ws.keymgt;

public class QueryFilter {
}
