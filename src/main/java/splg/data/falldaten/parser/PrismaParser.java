/*
 * Turns one semicolon-separated line into a case; the survey year is not in the line and comes
 * from the caller.
 */
package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;

/**
 * One case a line, 17 fields separated by ";":
 * skz;burnr;plz;standort;fallid;wohnkanton;agey;aged;ed;austritt;ea;ave;ana;hktr;tarifsystem;
 * diagnoses ("|", main diagnosis first);procedures ("|", each "code:seitigkeit:beginn").
 */
public class PrismaParser
{
  public static Falldaten parse(String line, int erhebungsjahr)
  {
    // Limit -1 keeps trailing empty fields, so felder[16] exists even when procedures are empty;
    // fewer than 17 fields throws ArrayIndexOutOfBoundsException.
    String[] felder = line.split(";", -1);

    Falldaten fall = new Falldaten();
    fall.erhebungsjahr = String.valueOf(erhebungsjahr);
    fall.skz = felder[0];
    fall.burnr = felder[1];
    fall.plz = felder[2];
    fall.standort = felder[3];
    fall.fallid = felder[4];
    fall.wohnkanton = felder[5];
    fall.agey = felder[6];
    fall.aged = felder[7];
    fall.ed = felder[8];
    fall.austritt = felder[9];
    fall.ea = felder[10];
    fall.ave = felder[11];
    fall.ana = felder[12];
    fall.hktr = felder[13];
    fall.tarifsystem = felder[14];

    // An empty list field splits to one "", which Felder skips.
    Felder.listen(fall, felder[15], felder[16]);

    return fall;
  }
}
