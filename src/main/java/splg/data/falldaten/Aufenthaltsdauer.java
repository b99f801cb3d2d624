package splg.data.falldaten;

import java.time.temporal.ChronoUnit;

/**
 * Length of stay in days.
 */
public class Aufenthaltsdauer
{
  /**
   * Days from entry to exit, less the administrative leave given in completed hours (24 hours
   * make a day, the rest is dropped). "" when a date is missing; an empty leave counts as 0.
   */
  public static String get(String ed, String austritt, String adminUrlaubStunden)
  {
    if (ed.isEmpty() || austritt.isEmpty())
      return "";

    int urlaub = adminUrlaubStunden.isEmpty() ? 0 : Integer.parseInt(adminUrlaubStunden);
    return String.valueOf(ChronoUnit.DAYS.between(AlterInTagen.tag(ed), AlterInTagen.tag(austritt)) - urlaub / 24);
  }
}
