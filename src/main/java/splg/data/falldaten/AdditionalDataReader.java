/*
 * Loads per-case override values from a semicolon-separated UTF-8 text file into memory and later
 * copies them onto Falldaten objects. readDaten must run before augmentFall. Both methods key the
 * shared map by burnr and fallid joined with an underscore, so entries read from several lines or
 * files build up in one map. Only non-empty stored values replace fields on a case.
 */
package splg.data.falldaten;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AdditionalDataReader
{
  /**
   * Holds the override values for one case; every field starts empty, and augmentFall treats an
   * empty field as no override.
   */
  private static class Daten
  {
    public String ahd = "";
    public String cw = "";
    public String drg = "";
    public String ecwt = "";
    public String freiwilligkeit = "";
    public String hktr = "";
    public String mdc = "";
    public String pccl = "";
    public String pcg = "";
    public String rcg = "";
  }

  /**
   * Keyed by burnr + "_" + fallid; readDaten fills it, augmentFall reads it and size counts it.
   */
  private Map<String, Daten> daten;

  public AdditionalDataReader()
  {
    daten = new HashMap<>();
  }

  public void readDaten(File file) throws IOException
  {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
    {
      // The first line is a header and is skipped, and an empty file leaves the map unchanged.
      String line = reader.readLine();

      if (line == null)
        return;

      line = reader.readLine();
      while (line != null)
      {
        // The limit -1 keeps trailing empty fields, so "1;2;cw=" yields an empty cw value instead
        // of dropping the pair.
        String[] parts = line.split(";", -1);

        String burnr = parts[0];
        String fallid = parts[1];

        String key = burnr + "_" + fallid;
        // A repeated key reuses the existing entry, so a later line overwrites only the fields it
        // names.
        if (!daten.containsKey(key))
          daten.put(key, new Daten());

        // Columns from index 2 on are name=value pairs; for example, "123;45;cw=1.2;drg=A01"
        // stores cw "1.2" and drg "A01" under "123_45". Names that are not recognised are ignored.
        for (int i = 2; i < parts.length; i++)
        {
          String[] pair = parts[i].split("=", -1);
          String name = pair[0];
          String value = pair[1];

          if (name.equals("ahd"))
            daten.get(key).ahd = value;
          else if (name.equals("cw"))
            daten.get(key).cw = value;
          else if (name.equals("drg"))
            daten.get(key).drg = value;
          else if (name.equals("ecwt"))
            daten.get(key).ecwt = value;
          else if (name.equals("hktr"))
            daten.get(key).hktr = value;
          else if (name.equals("mdc"))
            daten.get(key).mdc = value;
          else if (name.equals("pccl"))
            daten.get(key).pccl = value;
          else if (name.equals("pcg"))
            daten.get(key).pcg = value;
          else if (name.equals("rcg"))
            daten.get(key).rcg = value;
          else if (name.equals("freiwilligkeit"))
            daten.get(key).freiwilligkeit = value;
        }

        line = reader.readLine();
      }
    }
  }

  public void augmentFall(Falldaten falldaten)
  {
    String key = falldaten.burnr + "_" + falldaten.fallid;
    if (daten.containsKey(key))
    {
      Daten daten = this.daten.get(key);

      // Empty values never overwrite a field, and the "ahd" column lands in the case field ad.
      if (!daten.ahd.isEmpty())
        falldaten.ad = daten.ahd;

      if (!daten.cw.isEmpty())
        falldaten.cw = daten.cw;

      if (!daten.drg.isEmpty())
        falldaten.drg = daten.drg;

      if (!daten.ecwt.isEmpty())
        falldaten.ecwt = daten.ecwt;

      if (!daten.hktr.isEmpty())
        falldaten.hktr = daten.hktr;

      if (!daten.mdc.isEmpty())
        falldaten.mdc = daten.mdc;

      if (!daten.pccl.isEmpty())
        falldaten.pccl = daten.pccl;

      if (!daten.pcg.isEmpty())
        falldaten.pcg = daten.pcg;

      if (!daten.rcg.isEmpty())
        falldaten.rcg = daten.rcg;

      if (!daten.freiwilligkeit.isEmpty())
        falldaten.freiwilligkeit = daten.freiwilligkeit;
    }
  }

  /**
   * Counts distinct cases, not lines, because repeated keys merge into one entry.
   */
  public int size()
  {
    return daten.size();
  }
}
