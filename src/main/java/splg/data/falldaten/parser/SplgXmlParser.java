/*
 * Streams SPLG XML through a SAX handler and hands each case to the callback when its Fall element
 * closes. A Fall start tag creates the current case and copies its attributes into same-named
 * fields by reflection. Diagnose, Behandlung, Operateur and Patientenbewegung start tags append to
 * that current case, and any other element is ignored.
 */
package splg.data.falldaten.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;

/**
 * &lt;Falldaten&gt; holding &lt;Fall&gt; elements whose attributes are Falldaten field names, with
 * &lt;Diagnose code seitigkeit zusatz/&gt;, &lt;Behandlung code seitigkeit beginn ambExt&gt; holding
 * &lt;Operateur gln funktion zulassung/&gt;, and &lt;Patientenbewegung beginn ende art burnr/&gt;.
 */
public class SplgXmlParser
{
  public static void parseAll(Reader xmlreader, final FalldatenCallback callback) throws Exception
  {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Needed because every check below compares localName, which a parser that is not
    // namespace-aware may leave empty.
    spf.setNamespaceAware(true);

    // Do not resolve external entities or load external DTDs
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    XMLReader xr = spf.newSAXParser().getXMLReader();

    // A one-element array lets the anonymous handler replace the current case, since captured
    // locals must be effectively final.
    final Falldaten[] fall = new Falldaten[1];

    xr.setContentHandler(new DefaultHandler()
    {
      @Override
      public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
      {
        if (localName.equals("Fall"))
        {
          // Each Fall starts a fresh case; attributes not given keep their "".
          fall[0] = new Falldaten();
          for (int i = 0; i < attributes.getLength(); i++)
          {
            try
            {
              // getField finds public fields only; the attribute value is stored as text.
              Falldaten.class.getField(attributes.getLocalName(i)).set(fall[0], attributes.getValue(i));
            }
            catch (ReflectiveOperationException e)
            {
              // Wrapping in SAXException stops the parse at an unknown attribute; cases already
              // closed have reached the callback.
              throw new SAXException("Unbekanntes Attribut " + attributes.getLocalName(i), e);
            }
          }
        }
        else if (localName.equals("Diagnose"))
        {
          FalldatenDiagnose diagnose = new FalldatenDiagnose();
          // Ranks count from 0 in document order; a Diagnose before any Fall finds fall[0] null
          // and throws NullPointerException.
          diagnose.rang = fall[0].diagnosen.size();
          // or turns an absent attribute into "", matching the fields' default.
          diagnose.code = or(attributes.getValue("code"));
          diagnose.seitigkeit = or(attributes.getValue("seitigkeit"));
          diagnose.zusatz = or(attributes.getValue("zusatz"));
          fall[0].diagnosen.add(diagnose);
        }
        else if (localName.equals("Behandlung"))
        {
          FalldatenBehandlung behandlung = new FalldatenBehandlung();
          behandlung.rang = fall[0].behandlungen.size();
          behandlung.code = or(attributes.getValue("code"));
          behandlung.seitigkeit = or(attributes.getValue("seitigkeit"));
          behandlung.beginn = or(attributes.getValue("beginn"));
          behandlung.ambExt = or(attributes.getValue("ambExt"));
          fall[0].behandlungen.add(behandlung);
        }
        else if (localName.equals("Operateur"))
        {
          FalldatenOperateur operateur = new FalldatenOperateur();
          operateur.gln = or(attributes.getValue("gln"));
          operateur.funktion = or(attributes.getValue("funktion"));
          operateur.zulassung = or(attributes.getValue("zulassung"));

          List<FalldatenBehandlung> behandlungen = fall[0].behandlungen;
          // An Operateur attaches to the latest Behandlung of the case, nested or not; with none
          // yet, get(-1) throws IndexOutOfBoundsException.
          FalldatenBehandlung behandlung = behandlungen.get(behandlungen.size() - 1);
          if (behandlung.operateure == null)
            behandlung.operateure = new ArrayList<>();
          behandlung.operateure.add(operateur);
        }
        else if (localName.equals("Patientenbewegung"))
        {
          FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
          bewegung.beginn = or(attributes.getValue("beginn"));
          bewegung.ende = or(attributes.getValue("ende"));
          bewegung.art = or(attributes.getValue("art"));
          bewegung.burnr = or(attributes.getValue("burnr"));
          fall[0].bewegungen.add(bewegung);
        }
      }

      @Override
      public void endElement(String uri, String localName, String qName)
      {
        // Delivering on the end tag means all child elements have been added first.
        if (localName.equals("Fall"))
          callback.fall(fall[0]);
      }
    });

    // Parsing is synchronous; the callback runs on this thread during the call.
    xr.parse(new InputSource(xmlreader));
  }

  private static String or(String x)
  {
    return x == null ? "" : x;
  }
}
