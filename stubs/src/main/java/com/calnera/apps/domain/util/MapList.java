// Stand-in for the M1 application list of maps (outside, not available).
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map>
{
}
