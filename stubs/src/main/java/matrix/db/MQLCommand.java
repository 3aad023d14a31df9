// Stand-in for the M1 server API command runner (outside, not available). It runs only the count
// command "eval expr 'count TRUE' on temp query bus TYPE NAME REVISION [where EXPRESSION]" and
// gives the number on one line; any other command fails with an error text.
package matrix.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class MQLCommand
{
  private static final Pattern COUNT = Pattern.compile(
      "eval expr ['\"]count TRUE['\"] on temp query bus \"([^\"]+)\"\\s+\"?([^\\s\"]+)\"?\\s+\"?([^\\s\";]+)\"?\\s*(?:where\\s+\"(.*)\")?\\s*;?\\s*");

  private String _result = "";
  private String _error = "";

  public boolean executeCommand(Context ctx, String command) throws MatrixException
  {
    Matcher m = COUNT.matcher(command);
    if (!m.matches())
    {
      _result = "";
      _error = "ERROR unsupported command: " + command;
      return false;
    }
    _result = Store.find(m.group(1), m.group(2), m.group(3), "*", m.group(4)).size() + "\n";
    _error = "";
    return true;
  }

  /** Runs the template with $1, $2, ... replaced by the quoted arguments. */
  public boolean executeCommand(Context ctx, String template, String... args) throws MatrixException
  {
    String command = template;
    for (int i = args.length; i > 0; i--)
    {
      command = command.replace("$" + i, "\"" + args[i - 1] + "\"");
    }
    return executeCommand(ctx, command);
  }

  public String getResult()
  {
    return _result;
  }

  public String getError()
  {
    return _error;
  }
}
