/*
 * Streams case XML with SAX, builds one Falldaten per Fall element and hands each completed case
 * to a callback. The handler keeps state across SAX events in one-element arrays: the ent_id and
 * burnr from the enclosing Unternehmen and Standort, the case being built, the latest Behandlung
 * for attaching Operierende, and a flag for Kantonsdaten blocks. Child elements must come after
 * their Fall start, because they write into the current case. At each Fall end, diagnoses and
 * treatments are sorted by rang, skz is patched from the hospital configuration and the callback
 * fires. parse reuses this path to return only the first case.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import splg.batchgrouper.FalldatenCallback;
import splg.configuration.Spitaeler;
import splg.data.falldaten.Aufenthaltsdauer;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.fallzuteilung.Bereich;

public class SpigesXmlParser
{
  /**
   * Thrown from the callback to stop SAX parsing as soon as the first case is delivered.
   */
  private static class FoundFalldatenException extends RuntimeException
  {
    public FoundFalldatenException()
    {
    }
  }

  public static Falldaten parse(Bereich bereich, String xml)
  {
    // A one-element array lets the anonymous callback assign the result.
    Falldaten falldaten[] = new Falldaten[1];

    FalldatenCallback callback = new FalldatenCallback()
    {
      @Override
      public void fall(Falldaten fall)
      {
        falldaten[0] = fall;
        throw new FoundFalldatenException();
      }
    };

    // Parsing stops at the first completed case. Any exception, including one from a malformed
    // document, is swallowed, and null is returned when no Fall finished before it.
    try
    {
      SpigesXmlParser.parseAll(bereich, new StringReader(xml), callback);
    }
    catch (FoundFalldatenException e)
    {
    }
    catch (Exception e)
    {
    }

    return falldaten[0];
  }

  /**
   * Returns the Kuerzel from Spitaeler when skz equals "XYZ" or when a Kuerzel is configured for
   * the case's burnr, plz and standort. A null or empty Kuerzel keeps the original skz.
   */
  private static String getPatchedSKZ(Bereich bereich, String skz, Falldaten fall)
  {
    String burnr = fall.burnr;
    String plz = fall.plz;
    String standort = fall.standort;

    if (skz.equals("XYZ") || Spitaeler.hasKuerzel(bereich, burnr, plz, standort))
    {
      String kuerzel = Spitaeler.getKuerzel(bereich, burnr, plz, standort);
      if (kuerzel != null && !kuerzel.isEmpty())
        return kuerzel;
    }

    return skz;
  }

  public static void parseAll(Bereich bereich, Reader xmlreader, final FalldatenCallback callback) throws Exception
  {
    SAXParserFactory spf = SAXParserFactory.newInstance();

    // Namespace awareness is needed because the handler matches on localName, and the Kantonsdaten
    // branch also checks the element uri.
    spf.setNamespaceAware(true);

    // Do not resolve external entities or load external DTDs
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    SAXParser sp = spf.newSAXParser();

    XMLReader xr = sp.getXMLReader();

    // SAX callbacks are separate methods, so the state they share lives in final one-element
    // arrays.
    final Falldaten[] fall = new Falldaten[1];
    final String[] ent_id = new String[1];
    final String[] burnr = new String[1];
    final FalldatenBehandlung[] current_behandlung = new FalldatenBehandlung[1];
    final boolean[] in_kantonsdaten = new boolean[1];

    DefaultHandler handler = new DefaultHandler()
    {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes)
      {
        // While inside these wrapper elements, only namespace-specific elements are read, and
        // ordinary case elements inside them are ignored.
        if (localName.equals("Kantonsdaten") || localName.equals("KantonsdatenStandort"))
        {
          in_kantonsdaten[0] = true;
        }
        else if (!in_kantonsdaten[0])
        {
          if (localName.equals("Unternehmen"))
          {
            // ent_id and burnr apply to every later Fall until the next Unternehmen or Standort
            // element.
            ent_id[0] = or(attributes.getValue("ent_id"), "");
          }
          else if (localName.equals("Standort"))
          {
            burnr[0] = or(attributes.getValue("burnr"), "");
          }
          else if (localName.equals("Fall"))
          {
            fall[0] = new Falldaten();

            fall[0].skz = or(ent_id[0], "");
            fall[0].burnr = burnr[0];
            fall[0].fallid = or(attributes.getValue("fall_id"), "");
          }
          else if (localName.equals("Administratives"))
          {
            fall[0].wohnkanton = or(attributes.getValue("wohnkanton"), "");
            fall[0].statistikfall = or(attributes.getValue("abc_fall"), "");
            // behandlungsart is fixed to "3" for every case read by this parser.
            fall[0].behandlungsart = "3";
            fall[0].tarifsystem = or(attributes.getValue("tarif"), "");
            fall[0].agey = or(attributes.getValue("alter"), "");
            // Accepts both spellings of the attribute. For example, alter "0" with no alter_U1
            // sets aged to "1".
            fall[0].aged = or(attributes.getValue("alter_U1"), or(attributes.getValue("alter_u1"), ""));
            if (fall[0].agey.equals("0") && fall[0].aged.equals(""))
              fall[0].aged = "1";

            fall[0].dmb = or(attributes.getValue("beatmung"), "");

            fall[0].ave = or(attributes.getValue("eintritt_aufenthalt"), "");

            // Reset for each case; Patientenbewegung elements may set it later.
            fall[0].weg = "";
            fall[0].pccl = or(attributes.getValue("schwere_score"), "");
            fall[0].ea = or(attributes.getValue("eintrittsart"), "");
            fall[0].ana = or(attributes.getValue("austritt_aufenthalt"), "");
            fall[0].ed = or(attributes.getValue("eintrittsdatum"), "");

            fall[0].mk = or(attributes.getValue("fall_id_mutter"), "");

            fall[0].ei = or(attributes.getValue("einw_instanz"), "");
            fall[0].gew = or(attributes.getValue("aufnahmegewicht"), "");

            fall[0].hktr = or(attributes.getValue("grundversicherung"), "");

            fall[0].austritt = or(attributes.getValue("austrittsdatum"), "");
            // The length of stay is computed only when both dates are present, and admin_urlaub
            // defaults to "0".
            if (!fall[0].ed.isEmpty() && !fall[0].austritt.isEmpty())
            {
              String admin_urlaub = or(attributes.getValue("admin_urlaub"), "0");
              fall[0].ad = Aufenthaltsdauer.get(fall[0].ed, fall[0].austritt, admin_urlaub);
            }
          }
          else if (localName.equals("Neugeborene"))
          {
            fall[0].ssw = or(attributes.getValue("gestationsalter2"), "");
            fall[0].ggw = or(attributes.getValue("geburtsgewicht"), "");
          }
          else if (localName.equals("Diagnose"))
          {
            FalldatenDiagnose diagnose = new FalldatenDiagnose();

            diagnose.code = or(attributes.getValue("diagnose_kode"), "");
            diagnose.zusatz = "";
            diagnose.seitigkeit = or(attributes.getValue("diagnose_seitigkeit"), "");
            try
            {
              // Missing or non-numeric ids become rang 0, so such entries sort first at the Fall
              // end.
              diagnose.rang = Integer.parseInt(or(attributes.getValue("diagnose_id"), "0"));
            }
            catch (NumberFormatException e)
            {
              diagnose.rang = 0;
            }

            fall[0].diagnosen.add(diagnose);
          }
          else if (localName.equals("Behandlung"))
          {
            FalldatenBehandlung behandlung = new FalldatenBehandlung();
            // Remembered so that following Operierende elements attach to this treatment.
            current_behandlung[0] = behandlung;

            behandlung.code = or(attributes.getValue("behandlung_chop"), "");
            behandlung.seitigkeit = or(attributes.getValue("behandlung_seitigkeit"), "");
            behandlung.ambExt = or(attributes.getValue("behandlung_auswaerts"), "");
            behandlung.beginn = or(attributes.getValue("behandlung_beginn"), "");
            try
            {
              behandlung.rang = Integer.parseInt(or(attributes.getValue("behandlung_id"), "0"));
            }
            catch (NumberFormatException e)
            {
              behandlung.rang = 0;
            }

            fall[0].behandlungen.add(behandlung);
          }
          else if (localName.equals("Operierende"))
          {
            FalldatenOperateur operateur = new FalldatenOperateur();

            operateur.gln = or(attributes.getValue("op_gln"), "");
            // Role and list default to "1" when the attribute is absent or empty.
            operateur.funktion = or(attributes.getValue("op_rolle"), "1");
            operateur.zulassung = or(attributes.getValue("op_liste"), "1");

            // An Operierende with no preceding Behandlung in the case is dropped.
            if (current_behandlung[0] != null)
            {
              try
              {
                if (current_behandlung[0].operateure == null)
                  current_behandlung[0].operateure = new ArrayList<FalldatenOperateur>();

                current_behandlung[0].operateure.add(operateur);
              }
              catch (Exception e)
              {
              }
            }
          }
          else if (localName.equals("Patientenbewegung"))
          {
            FalldatenPatientenbewegung patientenbewegung = new FalldatenPatientenbewegung();

            patientenbewegung.beginn = or(attributes.getValue("episode_beginn"), "");
            patientenbewegung.ende = or(attributes.getValue("episode_ende"), "");
            patientenbewegung.art = or(attributes.getValue("episode_art"), "");

            // Takes the first non-empty value of three attribute names for the episode burnr.
            patientenbewegung.burnr = or(attributes.getValue("burnr"), or(attributes.getValue("burnr_episode"), or(attributes.getValue("episode_burnr"), "")));

            fall[0].bewegungen.add(patientenbewegung);

            String grund = or(attributes.getValue("grund_wiedereintritt"), "");

            // Precedence for weg: "3" always gives RV; "1" or "2" give WE unless RV is already
            // set; any other non-empty grund gives UN only while weg is still empty. For example,
            // grund 1 then 3 ends as RV, and 4 then 1 ends as WE.
            if (grund.equals("3"))
            {
              fall[0].weg = "RV";
            }
            else if (grund.equals("1") || grund.equals("2"))
            {
              if (!fall[0].weg.equals("RV"))
                fall[0].weg = "WE";
            }
            else if (!grund.isEmpty() && fall[0].weg.equals(""))
            {
              fall[0].weg = "UN";
            }
          }
        }
        else
        {
          // In Kantonsdaten oder KantonsdatenStandort

          if (uri.startsWith("http://sdep.gd.zh.ch/xmlns/spiges-zh-fall"))
          {
            if (localName.equals("PsychiatrieStationaer"))
            {
              // Written onto the case currently being built, so the Kantonsdaten block must lie
              // inside or after its Fall start.
              fall[0].freiwilligkeit = or(attributes.getValue("freiwilligkeit"), "");
            }
          }
        }
      }

      @Override
      public void endElement(String uri, String localName, String qName)
      {
        if (localName.equals("Kantonsdaten") || localName.equals("KantonsdatenStandort"))
        {
          in_kantonsdaten[0] = false;
        }
        else
        {
          if (!in_kantonsdaten[0])
          {
            if (localName.equals("Fall"))
            {
              // Orders entries by their ids regardless of document order; Collections.sort is
              // stable, so equal ranks keep document order.
              Collections.sort(fall[0].diagnosen, (a, b) -> Integer.compare(a.rang, b.rang));
              Collections.sort(fall[0].behandlungen, (a, b) -> Integer.compare(a.rang, b.rang));

              // Patching waits for the Fall end, once the case's burnr and other fields are
              // filled.
              fall[0].skz = SpigesXmlParser.getPatchedSKZ(bereich, fall[0].skz, fall[0]);

              callback.fall(fall[0]);

              // Cleared so that an Operierende in the next case cannot attach to this case's last
              // treatment.
              current_behandlung[0] = null;
            }
          }
        }
      }
    };

    xr.setContentHandler(handler);

    xr.parse(new InputSource(xmlreader));
  }

  /**
   * Treats empty attributes like missing ones and returns the default for both.
   */
  private static String or(String x, String def)
  {
    return (x == null || x.isEmpty()) ? def : x;
  }
}
