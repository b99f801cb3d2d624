/*
 * One surgeon, attached to a procedure through FalldatenBehandlung.operateure.
 */
package splg.data.falldaten;

public class FalldatenOperateur
{
  public String gln = "";
  public String funktion = "";
  public String zulassung = "";
}
