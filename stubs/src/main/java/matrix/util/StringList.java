// Stand-in for the M1 server API string list (outside code, not available).
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String>
{
  public StringList()
  {
  }

  public StringList(int capacity)
  {
    super(capacity);
  }

  public void addElement(String value)
  {
    add(value);
  }
}
