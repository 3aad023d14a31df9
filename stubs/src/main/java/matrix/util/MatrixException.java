// Stand-in for the M1 server API exception (outside code, not available).
package matrix.util;

public class MatrixException extends Exception
{
  public MatrixException(String message)
  {
    super(message);
  }
}
