/*
 * Plain holder of one case's values as strings plus its diagnoses, procedures and movements,
 * filled by the format parsers and read by callers such as the JSON printout.
 */
package splg.data.falldaten;

import java.util.ArrayList;
import java.util.List;

/**
 * One hospital case. A value the input does not carry stays "".
 */
public class Falldaten
{
  public String skz = "";
  public String burnr = "";
  public String plz = "";
  public String standort = "";
  public String techid = "";
  public String erhebungsjahr = "";
  public String standortkanton = "";
  public String fallid = "";
  public String wohnkanton = "";
  public String statistikfall = "";
  public String behandlungsart = "";
  public String tarifsystem = "";
  /**
   * Dates are text, YYYYMMDD or YYYYMMDDHH, as AlterInTagen.tag expects.
   */
  public String ed = "";
  public String agey = "";
  public String aged = "";
  public String dmb = "";
  public String ggw = "";
  public String ssw = "";
  public String mk = "";
  public String ea = "";
  public String ave = "";
  public String ana = "";
  public String ei = "";
  public String weg = "";
  public String gew = "";
  public String freiwilligkeit = "";
  public String hktr = "";
  public String austritt = "";
  public String zusatz = "";
  public String rcg = "";
  public String cw = "";
  public String ad = "";
  public String pcg = "";
  public String ecwt = "";
  public String drg = "";
  public String mdc = "";
  public String pccl = "";

  /**
   * Felder, SplgTextParser and SplgXmlParser set each rang to the list size before adding, so
   * ranks run 0, 1, 2 in input order.
   */
  public List<FalldatenDiagnose> diagnosen = new ArrayList<>();
  public List<FalldatenBehandlung> behandlungen = new ArrayList<>();
  public List<FalldatenPatientenbewegung> bewegungen = new ArrayList<>();
}
