/*
 * Parses one case in the SPLG text form: after the header line, each line is split at its first
 * '=' and either builds a diagnosis, procedure, surgeon or movement, or is written by reflection
 * into the Falldaten field of that name. A later line for the same scalar field overwrites an
 * earlier one.
 */
package splg.data.falldaten.parser;

import java.util.ArrayList;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;

/**
 * "SPLG-INPUT", then one case's "name=value" lines. A name is a Falldaten field ("bur" stands for
 * burnr) or one of the repeated lines diagnose=code:seitigkeit:zusatz,
 * behandlung=code:seitigkeit:beginn:ambExt, operateur=gln:funktion:zulassung (to the last
 * behandlung) and bewegung=beginn:ende:art:burnr.
 */
public class SplgTextParser
{
  public static Falldaten parse(String text) throws Exception
  {
    if (!text.startsWith("SPLG-INPUT"))
      throw new Exception("Text beginnt nicht mit SPLG-INPUT");

    Falldaten fall = new Falldaten();
    // \R matches any line break, so LF and CRLF input split into the same lines.
    String[] lines = text.split("\\R");

    // l starts at 1 to skip the header line; any text after SPLG-INPUT on that line is ignored.
    for (int l = 1; l < lines.length; l++)
    {
      // Only the first '=' splits, so a value may itself contain '='.
      int gleich = lines[l].indexOf('=');
      if (gleich == -1)
        throw new Exception("Zeile ohne '=': " + lines[l]);

      String name = lines[l].substring(0, gleich);
      String value = lines[l].substring(gleich + 1);
      // Limit -1 keeps empty parts: "I269:L:" gives I269, L and "", and Felder.get fills absent
      // parts with "".
      String[] teile = value.split(":", -1);

      switch (name)
      {
      case "diagnose":
        FalldatenDiagnose diagnose = new FalldatenDiagnose();
        diagnose.rang = fall.diagnosen.size();
        diagnose.code = teile[0];
        diagnose.seitigkeit = Felder.get(teile, 1);
        diagnose.zusatz = Felder.get(teile, 2);
        fall.diagnosen.add(diagnose);
        break;
      case "behandlung":
        FalldatenBehandlung behandlung = new FalldatenBehandlung();
        behandlung.rang = fall.behandlungen.size();
        behandlung.code = teile[0];
        behandlung.seitigkeit = Felder.get(teile, 1);
        behandlung.beginn = Felder.get(teile, 2);
        behandlung.ambExt = Felder.get(teile, 3);
        fall.behandlungen.add(behandlung);
        break;
      case "operateur":
        FalldatenOperateur operateur = new FalldatenOperateur();
        operateur.gln = teile[0];
        operateur.funktion = Felder.get(teile, 1);
        operateur.zulassung = Felder.get(teile, 2);

        // An operateur line must follow a behandlung line; before any, get(-1) throws
        // IndexOutOfBoundsException.
        FalldatenBehandlung letzte = fall.behandlungen.get(fall.behandlungen.size() - 1);
        if (letzte.operateure == null)
          letzte.operateure = new ArrayList<>();
        letzte.operateure.add(operateur);
        break;
      case "bewegung":
        FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
        bewegung.beginn = teile[0];
        bewegung.ende = Felder.get(teile, 1);
        bewegung.art = Felder.get(teile, 2);
        bewegung.burnr = Felder.get(teile, 3);
        fall.bewegungen.add(bewegung);
        break;
      // A list field name such as diagnosen cannot take a String, and set throws
      // IllegalArgumentException.
      default:
        // An unknown name throws NoSuchFieldException.
        Falldaten.class.getField(name.equals("bur") ? "burnr" : name).set(fall, value);
      }
    }

    return fall;
  }
}
