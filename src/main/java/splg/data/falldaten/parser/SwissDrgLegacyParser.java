package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;

/**
 * Older batch grouper format: 210 fields separated by ";", the main diagnosis in field 10, up to
 * 99 secondary diagnoses in 11 to 109 and up to 100 procedures "code:seitigkeit:beginn" in 110 to
 * 209.
 */
public class SwissDrgLegacyParser
{
  public static Falldaten parse(String line)
  {
    String[] felder = line.split(";", -1);

    Falldaten fall = new Falldaten();
    fall.fallid = felder[0];
    fall.agey = felder[1];
    fall.aged = felder[2];
    fall.gew = felder[3];
    fall.ea = felder[5];
    fall.ana = felder[6];
    fall.ad = felder[7];
    fall.dmb = felder[9];

    for (int i = 10; i < 110; i++)
      Felder.diagnose(fall, Felder.get(felder, i));

    for (int i = 110; i < 210; i++)
      Felder.behandlung(fall, Felder.get(felder, i).split(":", -1), 0);

    return fall;
  }
}
