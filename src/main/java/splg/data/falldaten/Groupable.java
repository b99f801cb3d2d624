package splg.data.falldaten;

/**
 * Case type from the tariff code (BFS variable 4.8.V01): 3 and 4 are rehabilitation, 5 and 6
 * psychiatry.
 */
public class Groupable
{
  public static boolean isRehabilitation(Falldaten fall)
  {
    return fall.tarifsystem.equals("3") || fall.tarifsystem.equals("4");
  }

  public static boolean isPsychiatrie(Falldaten fall)
  {
    return fall.tarifsystem.equals("5") || fall.tarifsystem.equals("6");
  }
}
