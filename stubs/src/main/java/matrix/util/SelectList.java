// Stand-in for the M1 server API select list (outside code, not available).
package matrix.util;

public class SelectList extends StringList
{
  public void addAttribute(String name)
  {
    add("attribute[" + name + "]");
  }
}
