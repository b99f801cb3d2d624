package splg.configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import splg.data.fallzuteilung.Bereich;

/**
 * Hospital codes (Kuerzel) from spitaeler.csv in the working directory, read once: a header line,
 * then "bereich;burnr;plz;standort;kuerzel". An empty plz or standort matches any value.
 */
public class Spitaeler
{
  private static List<String[]> spitaeler;

  public static boolean hasKuerzel(Bereich bereich, String burnr, String plz, String standort)
  {
    return getKuerzel(bereich, burnr, plz, standort) != null;
  }

  /**
   * The code of the first matching row, or null when there is none or no file.
   */
  public static synchronized String getKuerzel(Bereich bereich, String burnr, String plz, String standort)
  {
    if (spitaeler == null)
      spitaeler = lesen();

    for (String[] spital : spitaeler)
    {
      if (spital[0].equals(String.valueOf(bereich)) && spital[1].equals(burnr)
          && (spital[2].isEmpty() || spital[2].equals(plz))
          && (spital[3].isEmpty() || spital[3].equals(standort)))
        return spital[4];
    }

    return null;
  }

  private static List<String[]> lesen()
  {
    List<String[]> zeilen = new ArrayList<>();
    try
    {
      List<String> lines = Files.readAllLines(Paths.get("spitaeler.csv"), StandardCharsets.UTF_8);
      for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
      {
        if (!line.isBlank())
          zeilen.add(line.split(";", -1));
      }
    }
    catch (IOException e)
    {
      // Keine Datei: kein Spital bekannt
    }
    return zeilen;
  }
}
