// Stand-in for the M1 application date format setting (outside, not available).
package com.calnera.apps.domain.util;

import matrix.util.DateFormatUtil;

public class eMatrixDateFormat
{
  public static String getEMatrixDateFormat()
  {
    return DateFormatUtil.GENERIC_PATTERN;
  }
}
