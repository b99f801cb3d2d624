package splg.data.falldaten;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Age in days at entry, for infants under one year.
 */
public class AlterInTagen
{
  /**
   * Days from the birth date to the entry date, only when agey is "0" and both dates are given;
   * otherwise "".
   */
  public static String get(String agey, String ed, String geburtsdatum)
  {
    if (!agey.equals("0") || ed.isEmpty() || geburtsdatum.isEmpty())
      return "";

    return String.valueOf(ChronoUnit.DAYS.between(tag(geburtsdatum), tag(ed)));
  }

  /**
   * The first 8 digits of YYYYMMDD or YYYYMMDDHH.
   */
  static LocalDate tag(String datum)
  {
    return LocalDate.parse(datum.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
  }
}
