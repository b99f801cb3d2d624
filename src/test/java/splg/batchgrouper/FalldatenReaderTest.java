/*
 * Feeds each input format through FalldatenReader with a callback that collects cases in a list
 * and with messages captured in a byte buffer. Each test then checks fields of the delivered cases
 * and the exact message text. The SQL tests share one in-memory database, filled once before all
 * tests, and the template test briefly writes a file beside the shipped templates.
 */
package splg.batchgrouper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import splg.data.falldaten.AdditionalDataReader;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.parser.SpigesXmlParser;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;

/**
 * Each job through FalldatenReader as a caller uses it. SQL input runs against an H2 in-memory
 * database that holds the rows of fake.sql, read through the shipped template-falldaten.sql with
 * its connection URL pointed at H2.
 */
class FalldatenReaderTest {
	static final String DATEN = "src/test/resources/";
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so rows
	 * inserted in datenbank stay visible to every test.
	 */
	static final String URL = "jdbc:h2:mem:splg;DB_CLOSE_DELAY=-1";

	/**
	 * JUnit makes a new instance for each test, so messages and cases start empty each time.
	 */
	final ByteArrayOutputStream meldungen = new ByteArrayOutputStream();
	final Output output = new Output(new PrintStream(meldungen, true));
	final List<Falldaten> faelle = new ArrayList<>();

	@TempDir
	Path tmp;

	List<Falldaten> lesen(File file, FileFormat format) {
		// Returning the list right after the constructor relies on the reader delivering all cases
		// during construction.
		new FalldatenReader(file, format, Bereich.AKUTSOMATIK, output, faelle::add);
		return faelle;
	}

	List<Falldaten> lesen(String name, FileFormat format) {
		return lesen(new File(DATEN + name), format);
	}

	File datei(String name, String inhalt) throws Exception {
		return Files.writeString(tmp.resolve(name), inhalt).toFile();
	}

	static String diagnosen(Falldaten fall) {
		// One entry "rang:code:seitigkeit:zusatz" per diagnosis, e.g. "[0:I269:L:]".
		return fall.diagnosen.stream().map(d -> d.rang + ":" + d.code + ":" + d.seitigkeit + ":" + d.zusatz).toList().toString();
	}

	static String behandlungen(Falldaten fall) {
		// Appends the surgeon list after ambExt, e.g.
		// "0:992502:B:2022010209:0[/7601000000001:1:1]"; a null list adds nothing, so "1:5423:::"
		// ends with the empty ambExt.
		return fall.behandlungen.stream().map(b -> b.rang + ":" + b.code + ":" + b.seitigkeit + ":" + b.beginn + ":" + b.ambExt
				+ (b.operateure == null ? "" : b.operateure.stream().map(o -> "/" + o.gln + ":" + o.funktion + ":" + o.zulassung).toList()))
				.toList().toString();
	}

	/** The SPLG formats carry the same first case: a diagnosis, a procedure with surgeon, a movement. */
	static void pruefeSplgFall(Falldaten fall) {
		assertEquals("10000001", fall.burnr);
		assertEquals("2022010108", fall.ed);
		assertEquals("[0:I269:L:]", diagnosen(fall));
		assertEquals("[0:992502:B:2022010209:0[/7601000000001:1:1]]", behandlungen(fall));
		assertEquals("2022011012", fall.bewegungen.get(0).ende);
		assertEquals("10000001", fall.bewegungen.get(0).burnr);
	}

	@Test
	void spigesDatei() {
		List<Falldaten> faelle = lesen("spiges.xml", FileFormat.SPIGES_DATA);
		assertEquals(2, faelle.size());
		Falldaten fall = faelle.get(0);
		assertEquals("S1", fall.fallid);
		assertEquals("KSX", fall.skz);
		// 9 days less 30 hours of leave
		assertEquals("8", fall.ad);
		assertEquals("WE", fall.weg);
		// SPIGES ranks start at 1, unlike the 0-based ranks of the other formats.
		assertEquals("[1:I269::, 2:E1190::]", diagnosen(fall));
		assertEquals("[1:992502::2023010209:[/7601000000001:1:1]]", behandlungen(fall));
		assertEquals("1", faelle.get(1).aged);
		assertEquals("3200", faelle.get(1).ggw);
	}

	@Test
	void spigesReader() throws Exception {
		// Reads the same file from a Reader instead of a File.
		new FalldatenReader(0, new FileReader(DATEN + "spiges.xml"), FileFormat.SPIGES_DATA, Bereich.AKUTSOMATIK, output, faelle::add);
		assertEquals(List.of("S1", "S2"), faelle.stream().map(f -> f.fallid).toList());
	}

	@Test
	void spigesParseGibtErstenFall() throws Exception {
		String xml = Files.readString(Path.of(DATEN + "spiges.xml"));
		Falldaten fall = SpigesXmlParser.parse(Bereich.AKUTSOMATIK, xml);
		assertEquals("S1", fall.fallid);
		// No Kuerzel is registered for PSYCHIATRIE, so the case keeps the ent_id of its Unternehmen.
		assertEquals("E1", SpigesXmlParser.parse(Bereich.PSYCHIATRIE, xml).skz);
		// Unparseable input is expected to give null rather than throw.
		assertNull(SpigesXmlParser.parse(Bereich.AKUTSOMATIK, "<kein xml"));
	}

	@Test
	void unbekanntesFormat() {
		// UNKNOWN delivers no case, only the one message.
		assertTrue(lesen("spiges.xml", FileFormat.UNKNOWN).isEmpty());
		assertEquals("Input Datei spiges.xml hat unbekanntes Format und wird nicht gelesen", meldungen.toString().trim());
	}

	@Test
	void zusatzdaten() throws Exception {
		AdditionalDataReader additionalData = new AdditionalDataReader();
		additionalData.readDaten(new File(DATEN + "zusatz.csv"));
		Falldaten fall = lesen("spiges.xml", FileFormat.SPIGES_DATA).get(0);
		additionalData.augmentFall(fall);
		assertEquals("F62C", fall.drg);
		assertEquals("0.9", fall.cw);
		assertEquals("05", fall.mdc);
		// The additional data overrides ad: the 8 seen in spigesDatei becomes 7.
		assertEquals("7", fall.ad);
		assertEquals("", fall.pcg);
	}

	@Test
	void swissDrg() {
		List<Falldaten> faelle = lesen("swissdrg.txt", FileFormat.SWISS_DRG);
		assertEquals(2, faelle.size());
		Falldaten fall = faelle.get(0);
		assertEquals("1234", fall.fallid);
		assertEquals("20160511", fall.austritt);
		assertEquals("10", fall.ad);
		assertEquals("[0:I269::, 1:E1190::, 2:E780::]", diagnosen(fall));
		// An entry without colons leaves seitigkeit and beginn empty.
		assertEquals("[0:992502:::, 1:874199:B:20160502:]", behandlungen(fall));
		assertEquals("3100", faelle.get(1).gew);
		// An empty procedure column yields no procedures, since Felder skips the single empty
		// code.
		assertEquals("[]", behandlungen(faelle.get(1)));
	}

	@Test
	void swissDrgLegacy() {
		List<Falldaten> faelle = lesen("legacy.txt", FileFormat.SWISS_DRG_LEGACY);
		assertEquals(2, faelle.size());
		Falldaten fall = faelle.get(0);
		assertEquals("123456", fall.fallid);
		assertEquals("9", fall.ad);
		assertEquals("[0:M179::, 1:M0694::, 2:I1090::]", diagnosen(fall));
		assertEquals("[0:815421:L:20151026:, 1:5423:::]", behandlungen(fall));
		assertEquals("20", faelle.get(1).dmb);
		assertEquals("[0:P0711::]", diagnosen(faelle.get(1)));
	}

	@Test
	void msBfsMitMxKopf() {
		List<Falldaten> faelle = lesen("msbfs.txt", FileFormat.MS_BFS);
		assertEquals(2, faelle.size());
		Falldaten fall = faelle.get(0);
		// burnr 10000001 is listed in spitaeler.csv, 20000002 keeps the MX code
		assertEquals("KSX", fall.skz);
		assertEquals("ABC", faelle.get(1).skz);
		// A non-empty aged from an MB line means AlterInTagen saw agey 0 and both dates.
		assertEquals("59", fall.aged);
		assertEquals("6", fall.ad);
		// The main diagnosis carries its zusatz from the MD field after it.
		assertEquals("[0:I269::U699, 1:E1190::]", diagnosen(fall));
		assertEquals("[0:992502:B:2022030209:]", behandlungen(fall));
		assertEquals("12", fall.dmb);
		assertEquals("1", fall.tarifsystem);
		assertEquals("M1", fall.mk);
		assertEquals("1", fall.freiwilligkeit);
		assertEquals("", faelle.get(1).aged);
		assertEquals("[0:S7200::]", diagnosen(faelle.get(1)));
	}

	@Test
	void prismaJahrAusDateiname() {
		List<Falldaten> faelle = lesen("x_22F.txt", FileFormat.PRISMA);
		assertEquals(2, faelle.size());
		Falldaten fall = faelle.get(0);
		assertEquals("2022", fall.erhebungsjahr);
		assertEquals("KSX", fall.skz);
		assertEquals("ABC", faelle.get(1).skz);
		assertEquals("[0:I269::, 1:E1190::]", diagnosen(fall));
		assertEquals("[0:992502:B:20220102:, 1:5423:::]", behandlungen(fall));
		assertEquals("BE", faelle.get(1).wohnkanton);
	}

	@Test
	void kaputteZeileWirdGemeldet() throws Exception {
		// "kaputt" has too few fields; the test expects a 1-based line number in the message and
		// the lines around it still read.
		List<Falldaten> faelle = lesen(datei("d.txt", "1;24;;;M;20160501;01;20160511;00;10;0;I269;;\nkaputt\n2;24;;;M;20160501;01;20160511;00;10;0;I269;;\n"), FileFormat.SWISS_DRG);
		assertEquals(List.of("1", "2"), faelle.stream().map(f -> f.fallid).toList());
		assertEquals("Failed to parse line 2", meldungen.toString().trim());
	}

	@Test
	void splgText() {
		List<Falldaten> faelle = lesen("splg.txt", FileFormat.SPLG_TEXT);
		assertEquals(List.of("T1", "T2"), faelle.stream().map(f -> f.fallid).toList());
		pruefeSplgFall(faelle.get(0));
	}

	@Test
	void splgTextUnbekannterName() throws Exception {
		List<Falldaten> faelle = lesen(datei("t.txt", "SPLG-INPUT\nbur=1\nfoo=2\nbur=3\nfallid=X\n"), FileFormat.SPLG_TEXT);
		assertEquals(List.of("X"), faelle.stream().map(f -> f.fallid).toList());
		assertEquals("Failed to parse line 4", meldungen.toString().trim());
	}

	@Test
	void splgXml() {
		List<Falldaten> faelle = lesen("splg.xml", FileFormat.SPLG_XML);
		assertEquals(List.of("X1", "X2"), faelle.stream().map(f -> f.fallid).toList());
		pruefeSplgFall(faelle.get(0));
	}

	@Test
	void splgJson() {
		List<Falldaten> faelle = lesen("splg.json", FileFormat.SPLG_JSON);
		assertEquals(List.of("J1", "J2"), faelle.stream().map(f -> f.fallid).toList());
		pruefeSplgFall(faelle.get(0));
	}

	@Test
	void splgJsonKaputtNachErstemFall() throws Exception {
		// J1 arrives before the error because SplgJsonParser hands each object to the callback as
		// soon as it is read.
		List<Falldaten> faelle = lesen(datei("k.json", "[{\"fallid\": \"J1\"}, {\"fallid\": "), FileFormat.SPLG_JSON);
		assertEquals(List.of("J1"), faelle.stream().map(f -> f.fallid).toList());
		assertEquals("Failed to parse json file k.json", meldungen.toString().trim());
	}

	@BeforeAll
	static void datenbank() throws Exception {
		try (Connection con = DriverManager.getConnection(URL)) {
			con.createStatement().execute(Files.readString(Path.of("12_SQL_Templates/schema-falldaten.sql")));
			List<String> zeilen = Files.readAllLines(Path.of(DATEN + "fake.sql"));
			PreparedStatement insert = con.prepareStatement("INSERT INTO falldaten VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// i starts at 1 to skip the header line of fake.sql.
			for (int i = 1; i < zeilen.size(); i++) {
				String zeile = zeilen.get(i);
				// Twelve columns precede the first quote; split drops trailing empty strings, so
				// the twelfth must not be empty.
				String[] felder = zeile.substring(0, zeile.indexOf('"')).split(";");
				for (int f = 0; f < 12; f++) {
					insert.setString(f + 1, felder[f]);
				}
				// Column 13 takes the line index, e.g. 1 for the first data line.
				insert.setInt(13, i);
				// Column 14 is the text between the first quote and the last character: for a line
				// ending in ;"xyz" it stores xyz.
				insert.setString(14, zeile.substring(zeile.indexOf('"') + 1, zeile.length() - 1));
				insert.executeUpdate();
			}
		}
	}

	static String template(String whereClause) throws Exception {
		// replaceFirst swaps the rest of the first "-- jdbc:" line for the H2 URL, since '.' stops
		// at the line end; replace fills the placeholder literally.
		return Files.readString(Path.of("12_SQL_Templates/template-falldaten.sql"))
				.replaceFirst("-- jdbc:.*", "-- " + URL).replace("{WHERE-CLAUSE}", whereClause);
	}

	/** All three cases carry the grouper results of their type, the last one too. */
	void pruefeFaelle(List<Falldaten> faelle) {
		assertEquals(List.of("F1", "F2", "F3"), faelle.stream().map(f -> f.fallid).toList());
		Falldaten fall = faelle.get(0);
		assertEquals("KSX", fall.skz);
		assertEquals("59", fall.aged);
		assertEquals("[0:I269::U699, 1:E1190:L:]", diagnosen(fall));
		// Procedures here rank from 1, and the second carries a surgeon.
		assertEquals("[1:992502::20220302:0, 2:5423:B::0[/7601000000001:1:1]]", behandlungen(fall));
		assertEquals("2022030512", fall.bewegungen.get(0).ende);
		assertEquals("F62C 0.9 05 2 7", String.join(" ", fall.drg, fall.cw, fall.mdc, fall.pccl, fall.ad));
		assertEquals("-", faelle.get(1).skz);
		assertEquals("B04A 1.2 01 0 3", String.join(" ", faelle.get(1).drg, faelle.get(1).cw, faelle.get(1).mdc, faelle.get(1).pccl, faelle.get(1).ad));
		assertEquals("[]", behandlungen(faelle.get(1)));
		Falldaten reha = faelle.get(2);
		// The rehabilitation case has rcg but an empty drg, hence the trailing space.
		assertEquals("TR11A 1.1 20 ", String.join(" ", reha.rcg, reha.cw, reha.ad, reha.drg));
		// A surgeon referring to procedure index 4 is dropped with this single message, and all
		// three cases are still delivered.
		assertEquals("Operateur: invalid procedure index 4, ignore operateur", meldungen.toString().trim());
	}

	@Test
	void sqlQuery() throws Exception {
		// An empty where clause selects all three rows.
		pruefeFaelle(lesen(datei("q.sql", template("")), FileFormat.SQL_QUERY));
	}

	@Test
	void sqlFake() {
		// fake.sql is read as its own format, with the same expectations as the database query.
		pruefeFaelle(lesen("fake.sql", FileFormat.SQL_QUERY_FAKE));
	}

	@Test
	void sqlTemplate() throws Exception {
		File file = new File("12_SQL_Templates/template-h2test.sql");
		try {
			// The copy keeps the {WHERE-CLAUSE} placeholder, and the job file below supplies the
			// clause that selects F3.
			Files.writeString(file.toPath(), template("{WHERE-CLAUSE}"));
			// The first line names the template h2test, matching the file written above.
			List<Falldaten> faelle = lesen(datei("t.sql", "-- template h2test\nWHERE fallid = 'F3'\n"), FileFormat.SQL_TEMPLATE);
			assertEquals("TR11A", faelle.get(0).rcg);
			assertEquals(1, faelle.size());
		} finally {
			// Deleted in finally so the extra template never stays in the shipped folder.
			file.delete();
		}
	}
}
