package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;

/**
 * Batch grouper format 2017: one case a line, 14 columns separated by ";". Diagnoses, main
 * diagnosis first, are separated by "|", as are procedures "code:seitigkeit:beginn".
 */
public class SwissDrgParser
{
  public static Falldaten parse(String line)
  {
    String[] felder = line.split(";", -1);

    Falldaten fall = new Falldaten();
    fall.fallid = felder[0];
    fall.agey = felder[1];
    fall.aged = felder[2];
    fall.gew = felder[3];
    fall.ed = felder[5];
    fall.ea = felder[6];
    fall.austritt = felder[7];
    fall.ana = felder[8];
    fall.ad = felder[9];
    fall.dmb = felder[10];

    Felder.listen(fall, felder[11], felder[12]);

    return fall;
  }
}
