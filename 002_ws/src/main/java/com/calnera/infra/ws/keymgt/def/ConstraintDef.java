/*
 * Pairs a constraint kind with its value as text; the eleven kinds, pattern (0) to totalDigits
 * (10), bear the names of XML Schema facets. The constructor does not check the kind against that
 * range.
 */
package com.calnera.infra.ws.keymgt.def;

public class ConstraintDef {
  public final static int pattern = 0;
  public final static int length = 1;
  public final static int maxLength = 2;
  public final static int minLength = 3;
  public final static int minInclusive = 4;
  public final static int maxInclusive = 5;
  public final static int minExclusive = 6;
  public final static int maxExclusive = 7;
  public final static int enumeration = 8;
  public final static int fractionDigits = 9;
  public final static int totalDigits = 10;
  
  int _type;
  String _value;
  
  public ConstraintDef(int type, String value) {
    _value = value;
    _type = type;
  }
  
  public int getType() {
    return _type;
  }
  
  public String getValue() {
    return _value;
  }
}
