package splg.logoutput.log;

/**
 * Technical log on standard error; an exception is written with its stack trace.
 */
public class Log
{
  public static void log(String message)
  {
    System.err.println(message);
  }

  public static void log(String message, Exception ex)
  {
    System.err.println(message);
    ex.printStackTrace();
  }
}
