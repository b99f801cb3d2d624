package splg.data.falldaten.parser;

import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenDiagnose;

/**
 * Medizinische Statistik (BFS): one case's MB line and the MD, MN and MP lines after it, fields
 * separated by "|". Lines of other types are ignored.
 */
public class BfsMsParser
{
  public static Falldaten parse(String record)
  {
    Falldaten fall = null;

    for (String line : record.split("\r\n"))
    {
      String[] felder = line.split("\\|", -1);

      switch (felder[0])
      {
      case "MB":
        fall = new Falldaten();
        fall.burnr = felder[1];
        fall.standortkanton = felder[2];
        fall.erhebungsjahr = felder[3];
        fall.fallid = felder[4];
        fall.statistikfall = felder[5];
        fall.agey = felder[8];
        fall.wohnkanton = felder[9];
        fall.ed = felder[10];
        fall.ave = felder[11];
        fall.ea = felder[12];
        fall.ei = felder[13];
        fall.behandlungsart = felder[14];
        fall.hktr = felder[16];
        fall.austritt = felder[17];
        fall.ana = felder[18];
        // felder[7] is the birth date, felder[15] the administrative leave in hours.
        fall.aged = AlterInTagen.get(fall.agey, fall.ed, felder[7]);
        fall.ad = Aufenthaltsdauer.get(fall.ed, fall.austritt, felder[15]);
        break;
      case "MD":
        // 1 main diagnosis and 2 its zusatz, 3 to 51 secondary diagnoses, from 52 on 100
        // procedures of three fields, then dmb, gew and tarifsystem. A shorter line ends early.
        FalldatenDiagnose hauptdiagnose = Felder.diagnose(fall, Felder.get(felder, 1));
        if (hauptdiagnose != null)
          hauptdiagnose.zusatz = Felder.get(felder, 2);

        for (int i = 3; i <= 51; i++)
          Felder.diagnose(fall, Felder.get(felder, i));

        for (int i = 52; i < 352; i += 3)
          Felder.behandlung(fall, felder, i);

        fall.dmb = Felder.get(felder, 352);
        fall.gew = Felder.get(felder, 353);
        fall.tarifsystem = Felder.get(felder, 354);
        break;
      case "MN":
        fall.ggw = felder[1];
        fall.ssw = felder[2];
        fall.mk = felder[3];
        break;
      case "MP":
        fall.freiwilligkeit = felder[1];
        break;
      }
    }

    if (fall == null)
      throw new IllegalArgumentException("Keine MB-Zeile im Datensatz");

    return fall;
  }
}
