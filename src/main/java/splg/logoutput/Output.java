package splg.logoutput;

import java.io.PrintStream;

/**
 * Messages for the user, one line each.
 */
public class Output
{
  private PrintStream out;

  public Output(PrintStream out)
  {
    this.out = out;
  }

  public void append(String message)
  {
    out.println(message);
  }
}
