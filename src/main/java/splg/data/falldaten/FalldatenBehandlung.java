package splg.data.falldaten;

import java.util.List;

public class FalldatenBehandlung
{
  public int rang;
  public String code = "";
  public String seitigkeit = "";
  public String ambExt = "";
  public String beginn = "";

  // Null until the first Operateur is added.
  public List<FalldatenOperateur> operateure;
}
