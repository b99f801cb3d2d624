package splg.data.falldaten.parser;

import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;

/**
 * Shared by the line parsers. rang is the 0-based position in the case; empty codes are skipped.
 */
class Felder
{
  /**
   * Field i, or "" when a shorter line ends before it.
   */
  static String get(String[] felder, int i)
  {
    return i < felder.length ? felder[i] : "";
  }

  static FalldatenDiagnose diagnose(Falldaten fall, String code)
  {
    if (code.isEmpty())
      return null;

    FalldatenDiagnose diagnose = new FalldatenDiagnose();
    diagnose.rang = fall.diagnosen.size();
    diagnose.code = code;
    fall.diagnosen.add(diagnose);
    return diagnose;
  }

  /**
   * Code, seitigkeit and beginn from felder[i], felder[i + 1] and felder[i + 2], as far as the
   * line reaches.
   */
  static void behandlung(Falldaten fall, String[] felder, int i)
  {
    if (get(felder, i).isEmpty())
      return;

    FalldatenBehandlung behandlung = new FalldatenBehandlung();
    behandlung.rang = fall.behandlungen.size();
    behandlung.code = felder[i];
    behandlung.seitigkeit = get(felder, i + 1);
    behandlung.beginn = get(felder, i + 2);
    fall.behandlungen.add(behandlung);
  }

  /**
   * Diagnoses ("|", main diagnosis first) and procedures ("|", each "code:seitigkeit:beginn").
   */
  static void listen(Falldaten fall, String diagnosen, String behandlungen)
  {
    for (String code : diagnosen.split("\\|"))
      diagnose(fall, code);

    for (String behandlung : behandlungen.split("\\|"))
      behandlung(fall, behandlung.split(":", -1), 0);
  }
}
