/*
 * Reads hospital case data from a Reader or a file in one of several input formats and passes each
 * case, as a Falldaten object, to the callback given to the constructor. All reading happens
 * inside the constructors. Each constructor picks a read method by FileFormat; that method splits
 * the input into case records, calls the matching parser, fills in the hospital code skz where the
 * format needs it, and calls callback.fall once per case. The line-based readers report a record
 * that fails and go on with the next, while the XML and JSON readers hand the whole stream to
 * their parser. The SQL formats group result rows by techid into one case and attach the grouper
 * results that fit the case type before passing it on.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import splg.configuration.Spitaeler;
import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.Falldaten;
import splg.data.falldaten.FalldatenBehandlung;
import splg.data.falldaten.FalldatenDiagnose;
import splg.data.falldaten.FalldatenOperateur;
import splg.data.falldaten.FalldatenPatientenbewegung;
import splg.data.falldaten.Groupable;
import splg.data.falldaten.parser.BfsMsParser;
import splg.data.falldaten.parser.PrismaParser;
import splg.data.falldaten.parser.SpigesXmlParser;
import splg.data.falldaten.parser.SplgJsonParser;
import splg.data.falldaten.parser.SplgTextParser;
import splg.data.falldaten.parser.SplgXmlParser;
import splg.data.falldaten.parser.SwissDrgLegacyParser;
import splg.data.falldaten.parser.SwissDrgParser;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;
import splg.logoutput.log.Log;

public class FalldatenReader {
	private Bereich bereich;
	private Output output;
	/**
	 * Hospital code from the MX header line, set by readBfsMs; it stays "-" when the input has no
	 * such header.
	 */
	private String skz = "-";
	
	/**
	 * Receives every case. It is assigned before any read method runs, because all reading happens
	 * inside the constructor.
	 */
	private FalldatenCallback callback;
	
	/**
	 * Reads an already decoded Reader, so the caller chooses the encoding and supplies the survey
	 * year, which only the PRISMA reader uses. UNKNOWN returns without a message, unlike the File
	 * constructor. The try-with-resources closes the caller's Reader even if reading fails. The
	 * file name given to the XML, JSON and SPIGES readers is "-", which appears only in their
	 * error messages.
	 */
	public FalldatenReader(int erhebungsjahr, Reader reader, 
							FileFormat inputFormat, Bereich bereich, Output output,
							FalldatenCallback callback) {
		this.callback = callback;
		this.output = output;
		this.bereich = bereich;
		
		try {
			if (inputFormat == FileFormat.UNKNOWN) {
				return;
			}
			
			try (BufferedReader br = new BufferedReader(reader)) {
				switch (inputFormat) {
				case PRISMA:
					readPrisma(br, erhebungsjahr);
					break;
				case MS_BFS:
					readBfsMs(br);
					break;
				case SWISS_DRG_LEGACY:
					readSwissDrgLegacy(br);
					break;
				case SWISS_DRG:
					readSwissDrg(br);
					break;
				case SQL_QUERY:
					readSQL(br);
					break;
				case SQL_TEMPLATE:
					readSQLTemplate(br);
					break;
				case SQL_QUERY_FAKE:
					readSQLFake(br);
					break;
				case SPLG_TEXT:
					readSplgText(br);
					break;
				case SPLG_XML:
					readSplgXml(br, "-");
					break;
				case SPLG_JSON:
					readSplgJson(br, "-");
					break;
				case SPIGES_DATA:
					readSpigesData(br, "-");
					break;
				}
			}
		} catch (Exception ex) {
			// Any exception that leaves a read method stops the read at that point.
			Log.log("Fehler beim Einlesen der Daten", ex);
		}
	}
	
	/**
	 * Reads a file, taking the character set from getFileEncoding and, for PRISMA, the survey year
	 * from the file name via getErhebungsjahr. UNKNOWN is reported to both output and log before
	 * returning. The file name is passed on to the XML, JSON and SPIGES readers for their error
	 * messages.
	 */
	public FalldatenReader(File file, FileFormat inputFormat, Bereich bereich, Output output,
							FalldatenCallback callback) {
		this.callback = callback;
		this.output = output;
		this.bereich = bereich;
		
		try {
			if (inputFormat == FileFormat.UNKNOWN) {
				output.append("Input Datei " + file.getName() + " hat unbekanntes Format und wird nicht gelesen");
				Log.log("Input Datei " + file.getName() + " hat unbekanntes Format und wird nicht gelesen");
				return;
			}
			
			// UTF-8 BOM überspringen, sonst die gelesenen Bytes zurückgeben
			PushbackInputStream fin = new PushbackInputStream(new FileInputStream(file), 3); 
			byte[] bom = new byte[3];
			// The stream is only advanced past the first three bytes when they are the UTF-8 byte
			// order mark. Otherwise the bytes read are pushed back into the buffer, which holds
			// exactly three bytes, so the reader still sees them.
			int gelesen = fin.read(bom);
			// -1 means an empty file, so nothing is pushed back. A two-byte file reads gelesen = 2
			// with bom[2] still 0, so the check fails and just those two bytes are unread.
			if (gelesen != -1) {
				if (bom[0] != (byte)0xEF || bom[1] != (byte)0XBB || bom[2] != (byte)0XBF) {
					fin.unread(bom, 0, gelesen);
				}
			}
			
			// Sets a buffer of one million characters; closing br also closes the file stream.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(fin, getFileEncoding(inputFormat)), 1000000)) {
				switch (inputFormat) {
				case PRISMA:
					readPrisma(br, getErhebungsjahr(file.getName()));
					break;
				case MS_BFS:
					readBfsMs(br);
					break;
				case SWISS_DRG_LEGACY:
					readSwissDrgLegacy(br);
					break;
				case SWISS_DRG:
					readSwissDrg(br);
					break;
				case SQL_QUERY:
					readSQL(br);
					break;
				case SQL_TEMPLATE:
					readSQLTemplate(br);
					break;
				case SQL_QUERY_FAKE:
					readSQLFake(br);
					break;
				case SPLG_TEXT:
					readSplgText(br);
					break;
				case SPLG_XML:
					readSplgXml(br, file.getName());
					break;
				case SPLG_JSON:
					readSplgJson(br, file.getName());
					break;
				case SPIGES_DATA:
					readSpigesData(br, file.getName());
					break;
				}
			}
		} catch (Exception ex) {
			Log.log("Fehler beim Einlesen der Datei " + file, ex);		
		}
		
	}

	/**
	 * Treats each line as one case, with line numbers counted from 1 for messages. A line whose
	 * parse or callback throws is reported, and reading goes on with the next line.
	 */
	private void readPrisma(BufferedReader br, int erhebungsjahr) throws Exception {
		String line = br.readLine();
		int lineNumber = 1;

		while (line != null) {
			try {
				Falldaten falldaten = PrismaParser.parse(line, erhebungsjahr);
				
				// skz falls back in order: the value the parser set, then the code Spitaeler has
				// for burnr, plz and standort, then "-". Because or treats null and empty alike,
				// an empty parsed skz also triggers the lookup.
				falldaten.skz = or(or(falldaten.skz, Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort)),"-");
				
				callback.fall(falldaten);
			} catch (Exception ex) {
				output.append("Failed to parse line " + lineNumber);
				Log.log("Failed to parse line " + lineNumber, ex);
			}
			
			line = br.readLine();
			lineNumber++;
		}
	}		

	/**
	 * Same one-case-per-line loop as readPrisma, but the parser's skz is passed on unchanged.
	 */
	private void readSwissDrgLegacy(BufferedReader br) throws Exception {
		String line = br.readLine();
		int lineNumber = 1;

		while (line != null) {
			try {
				
				Falldaten falldaten = SwissDrgLegacyParser.parse(line);
				callback.fall(falldaten);
				
			} catch (Exception ex) {
				
				output.append("Failed to parse line " + lineNumber);
				Log.log("Failed to parse line " + lineNumber, ex);
				
			}
			
			line = br.readLine();
			lineNumber++;
		}

	}		

	/**
	 * Same loop for the current SwissDRG line format, with no survey year and no skz handling.
	 */
	private void readSwissDrg(BufferedReader br) throws Exception {
		String line = br.readLine();
		int lineNumber = 1;

		while (line != null) {
			try {
				Falldaten falldaten = SwissDrgParser.parse(line);
				callback.fall(falldaten);
			} catch (Exception ex) {
				output.append("Failed to parse line " + lineNumber);
				Log.log("Failed to parse line " + lineNumber, ex);
			}
			
			line = br.readLine();
			lineNumber++;
		}
	}		

	/**
	 * Groups lines into cases. A line containing "bur=" or "burnr=" closes the buffered case if
	 * there is one, and the buffer is parsed with a "SPLG-INPUT" header put back in front. Lines
	 * are trimmed, and blank and header lines are dropped. Example: "SPLG-INPUT", "bur=1", "x=2",
	 * "bur=3" parse "bur=1" and "x=2" as one case when "bur=3" arrives, then "bur=3" alone after
	 * the end of input.
	 */
	private void readSplgText(BufferedReader br) throws Exception {
		String line = br.readLine();
		int lineNumber = 1;
		StringBuilder sb = new StringBuilder();

		while (line != null) {
			line = line.trim();
			
			if (line.equals("SPLG-INPUT")) {
				// Nothing to do
			} else if (line.isEmpty()) {
				// Nothing to do
			} else {
				if (sb.length() > 0 && (line.indexOf("bur=") != -1 || line.indexOf("burnr=") != -1 )) {
					try {
						Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\r\n" + sb.toString());
						callback.fall(falldaten);
					} catch (Exception ex) {
						// The number reported is that of the line starting the next case, not of
						// the failing case's own lines.
						output.append("Failed to parse line " + lineNumber);
						Log.log("Failed to parse line " + lineNumber, ex);
					}
					sb.setLength(0);
				}
				sb.append(line).append("\r\n");
			}
			
			line = br.readLine();
			lineNumber++;
		}
		
		// Passes on the last case, which has no following key line to close it.
		if (sb.length() > 0) {
			try {
				Falldaten falldaten = SplgTextParser.parse("SPLG-INPUT\r\n" + sb.toString());
				callback.fall(falldaten);
			} catch (Exception ex) {
				output.append("Failed to parse line " + lineNumber);
				Log.log("Failed to parse line " + lineNumber, ex);
			}
		}		
	}
	
	/**
	 * The parser reads the whole stream and calls the callback itself, so a single failure is
	 * reported once for the entire file.
	 */
	private void readSplgXml(BufferedReader br, String filename) throws Exception {
		try {
			SplgXmlParser.parseAll(br, callback);
		} catch (Exception ex) {
			output.append("Failed to parse xml file " + filename);
			Log.log("Failed to parse xml file " + filename, ex);
		}
	}	
	
	private void readSplgJson(BufferedReader br, String filename) throws Exception {
		try {
			SplgJsonParser.parseAll(br, callback);
		} catch (Exception ex) {
			output.append("Failed to parse json file " + filename);
			Log.log("Failed to parse json file " + filename, ex);
		}
	}	
	
	/**
	 * Like readSplgXml, but the parser also receives bereich.
	 */
	private void readSpigesData(BufferedReader br, String filename) throws Exception {
		try {
			SpigesXmlParser.parseAll(bereich, br, callback);
		} catch (Exception ex) {
			output.append("Failed to parse xml file " + filename);
			Log.log("Failed to parse xml file " + filename, ex);
		}
	}	

	/**
	 * Reads the BFS medical statistics format, where a case spans several lines and starts at an
	 * "MB" line. An optional "MX" header line gives the hospital code for the whole file. Each
	 * case's lines are joined with CRLF and parsed, and getPatchedSKZ may then replace the header
	 * code per case.
	 */
	private void readBfsMs(BufferedReader br) throws Exception {
		String line = br.readLine();
		int lineNumber = 1;

		if (line.startsWith("MX")) {
			// Das dritte Feld der MX-Zeile enthält die SKZ.
			// Sie kann anhand der Falldaten ersetzt werden (siehe getPatchedSKZ).
			skz = line.split("\\|")[2];
			line = br.readLine();
			lineNumber ++;
			
			// An "MB" line directly after the MX header is consumed here and never added to a case
			// buffer.
			if (line.startsWith("MB")) {
				line = br.readLine();
				lineNumber ++;
			}
		}
		
		StringBuilder sb = new StringBuilder();
		
		while (line != null) {
			// A case is closed only when the buffer is not empty, so the first "MB" line starts
			// the first case instead of emitting an empty one.
			if (line.startsWith("MB") && sb.length() > 0) {
				try {
					Falldaten falldaten = BfsMsParser.parse(sb.toString());
					falldaten.skz = getPatchedSKZ(skz, falldaten); 
					callback.fall(falldaten);
				} catch (Exception ex) {
					output.append("Failed to parse line " + lineNumber);
					Log.log("Failed to parse line " + lineNumber, ex);
				}
				sb = new StringBuilder();
			}
			sb.append(line).append("\r\n");
			
			line = br.readLine();
			lineNumber++;
		}
		
		// Passes on the last case, which no following "MB" line closes.
		if (sb.length() > 0) {
			try {
				Falldaten falldaten = BfsMsParser.parse(sb.toString());
				falldaten.skz = getPatchedSKZ(skz, falldaten); 
				callback.fall(falldaten);
			} catch (Exception ex) {
				output.append("Failed to parse line " + lineNumber);
				Log.log("Failed to parse line " + lineNumber, ex);
			}
		}
	}

	/**
	 * Returns the code for the hospital key (burnr, plz, standort) when the header says "XYZ" or
	 * the key is known. A null or empty lookup result keeps skz.
	 */
	private String getPatchedSKZ(String skz, Falldaten falldaten) {
		// Example: header skz "ABC" with hasKuerzel false returns "ABC" without a lookup.
		if (skz.equals("XYZ") || Spitaeler.hasKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort)) {
			String kuerzel = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);
			if (kuerzel != null && !kuerzel.isEmpty())
				return kuerzel;
		}		
			
		return skz;
	}

	/**
	 * Builds a query from a template. The third space-separated word of the first line names
	 * 12_SQL_Templates/template-<name>.sql, relative to the working directory; for example, "--
	 * template faelle" selects template-faelle.sql. Every later input line becomes the where
	 * clause. The UTF-8 result runs through readSQL, so the template must itself begin with a
	 * skipped line and the connection-URL line.
	 */
	private void readSQLTemplate(BufferedReader br) throws Exception {
		String line = br.readLine();
		String templateName = line.split(" ")[2].trim();
		File file = new File("12_SQL_Templates", "template-" + templateName + ".sql");
		if (!file.exists()) {
			// The constructor catches and logs this exception, so no query runs.
			throw new Exception("Template file " + file + " does not exist");
		}

		line = br.readLine();
		StringBuilder whereClause = new StringBuilder();
		
		while (line != null) {
			whereClause.append(line).append("\r\n");
			line = br.readLine();
		}

		StringBuilder sb = new StringBuilder();
		
		try (BufferedReader templateReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			line = templateReader.readLine();
			
			while (line != null) {
				// The where clause keeps its CRLF line ends, so a multi-line clause spans several
				// lines in the result.
				line = line.replace("{WHERE-CLAUSE}", whereClause.toString());
				sb.append(line).append("\r\n");
				line = templateReader.readLine();
			}
		}
		
		try (BufferedReader templateReader = new BufferedReader(new StringReader(sb.toString()))) {
			readSQL(templateReader);
		}
	}

	/**
	 * Turns the rows of one SQL query into cases. The first input line is skipped, the second
	 * holds the JDBC URL after "-- ", and the rest is the query. Rows must arrive ordered by
	 * techid in column 1: each change of techid passes on the case built so far, so rows of one
	 * case that are not adjacent become separate cases. Column 12 is the record type and column 13
	 * holds its ';'-separated fields.
	 */
	private void readSQL(BufferedReader br) throws Exception {
		// Erste Zeile wird übersprungen, die zweite enthält die Connection-URL
		br.readLine();
		// Drops the first three characters, the "-- " marker; for example, "-- jdbc:x" gives
		// "jdbc:x".
		String connectionUrl = br.readLine().substring("-- ".length());
		String query = readQuery(br);

		// Closing the Statement also closes its ResultSet under JDBC.
		try (Connection con = DriverManager.getConnection(connectionUrl); Statement stmt = con.createStatement()) {
			ResultSet rs = stmt.executeQuery(query);
			
			Falldaten falldaten = null;
			String lastTechid = null;
			
			// Grouper results from the type-0 record are held here rather than in the case,
			// because emitWithGrouperResults can choose which set applies only once the case is
			// complete.
			String drg = "";
			String drgCw = "";
			String drgMdc = "";
			String drgPccl = "";
			String drgAd = "";
			
			String rg = "";
			String rgCw = "";
			String rgAd = "";

			String pg = "";
			String pgCw = "";
			String pgEcwt = "";
			String pgAd = "";

			while (rs.next()) {
				// or maps null and empty columns to "", so these case fields are never null;
				// satzart and daten are read raw.
				String techid = or(rs.getString(1), "");
				String erhebungsjahr = or(rs.getString(2), "");
				String standortkanton = or(rs.getString(3), "");
				String burnr = or(rs.getString(4), "");
				String plz = or(rs.getString(5), "");
				String standort = or(rs.getString(6), "");
				String fallid = or(rs.getString(7), "");
				String wohnkanton = or(rs.getString(8), "");
				String statistikfall = or(rs.getString(9), "");
				String behandlungsart = or(rs.getString(10), "");
				String tarifsystem = or(rs.getString(11), "");
				String satzart = rs.getString(12);
				String daten = rs.getString(13);

				// The first row or a new techid closes the previous case and starts a new one from
				// the row's identifying columns. lastTechid is set whenever falldaten is, so
				// equals always has a non-null target.
				if (falldaten == null || !lastTechid.equals(techid)) {
					if (falldaten != null) {
						emitWithGrouperResults(falldaten, drg, drgCw, drgMdc, drgPccl, drgAd, rg, rgCw, rgAd, pg, pgCw, pgEcwt, pgAd);
					}
					
					falldaten = new Falldaten();
					falldaten.techid = techid;
					falldaten.erhebungsjahr = erhebungsjahr;
					falldaten.standortkanton = standortkanton;
					falldaten.burnr = burnr;
					falldaten.plz = plz;
					falldaten.standort = standort;
					falldaten.fallid = fallid;
					falldaten.wohnkanton = wohnkanton;
					falldaten.statistikfall = statistikfall;
					falldaten.behandlungsart = behandlungsart;
					falldaten.tarifsystem = tarifsystem;
					
					falldaten.skz = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);
					
					lastTechid = techid;
				}
				
				// Only the first row of a case can see null here, because the lookup runs only
				// when the case is created.
				if (falldaten.skz == null) {
					falldaten.skz = "-";
				}
				
				// The -1 limit keeps trailing empty fields, so a type-0 record whose last fields
				// are empty still has all indices 0 to 28.
				String[] elements = daten.split(";", -1); 

				// Any other record type is ignored, while a null satzart makes the switch throw
				// NullPointerException, which ends the whole read.
				switch (satzart) {
				// Type 0 is the main record. Fields 0 to 14 fill the case, 15 to 19 are DRG
				// results, 20 to 22 rehabilitation, 23 to 26 psychiatry, and 27 and 28 are
				// austritt and zusatz. Age in days comes from AlterInTagen using fields 1, 0 and
				// 2.
				case "0": {
					falldaten.ed = elements[0];
					falldaten.agey = elements[1];
					falldaten.aged = AlterInTagen.get(elements[1], elements[0], elements[2]);
					falldaten.dmb = elements[3];
					falldaten.ggw = elements[4];
					falldaten.ssw = elements[5];
					falldaten.mk = elements[6];
					falldaten.ea = elements[7];
					falldaten.ave = elements[8];
					falldaten.ana = elements[9];
					falldaten.ei = elements[10];
					falldaten.weg = elements[11];
					falldaten.gew = elements[12];
					falldaten.freiwilligkeit = elements[13];
					falldaten.hktr = elements[14];
					
					drg = elements[15];
					drgCw = elements[16];
					drgMdc = elements[17];
					drgPccl = elements[18];
					drgAd = elements[19];
					
					rg = elements[20];
					rgCw = elements[21];
					rgAd = elements[22];
					
					pg = elements[23];
					pgCw = elements[24];
					pgEcwt = elements[25];
					pgAd = elements[26];
				
					falldaten.austritt = elements[27];
					falldaten.zusatz = elements[28];
					
					break;
				}
				// Type 1 is a diagnosis. Its stored rang is its list position, not the rank in the
				// data. Example: rows with ranks 1, 1, 2 give two diagnoses, and the second row's
				// code becomes zusatz of diagnosis 0.
				case "1": {
					int rang = Integer.parseInt(elements[0]);
					
					FalldatenDiagnose diagnose = new FalldatenDiagnose();
					diagnose.rang = falldaten.diagnosen.size();
					diagnose.code = elements[1];
					// The side is optional, so a two-field record gets an empty seitigkeit.
					diagnose.seitigkeit = elements.length >= 3 ? elements[2] : "";						
					
					if (rang == 1 && falldaten.diagnosen.size() > 0) {
						// Hauptdiagnose, zusatz code
						falldaten.diagnosen.get(0).zusatz = diagnose.code;
					} else {
						falldaten.diagnosen.add(diagnose);
					}
					
					break;
				}
				// Type 2 is a procedure. Fields 0 to 3 are required and the start in field 4 is
				// optional. Procedures are appended in row order, which the indexes in type-3 rows
				// depend on.
				case "2": {
					FalldatenBehandlung behandlung = new FalldatenBehandlung();
					behandlung.rang = Integer.parseInt(elements[0]);
					behandlung.code = elements[1];
					behandlung.seitigkeit = elements[2];
					behandlung.ambExt = elements[3];
					behandlung.beginn = elements.length >= 5 ? elements[4] : "";						
					
					falldaten.behandlungen.add(behandlung);
					break;
				}
				// Type 3 is a surgeon, and field 0 is not read. Field 4 is the 0-based position in
				// this case's procedure list, so the procedure row must come first. An index past
				// the end is reported and the surgeon dropped; with two procedures, index 2 is
				// dropped.
				case "3": {
					FalldatenOperateur operateur = new FalldatenOperateur();
					operateur.gln = elements[1];
					operateur.funktion = elements[2];
					operateur.zulassung = elements[3];
					int procedureIndex = Integer.parseInt(elements[4]);
					
					if (procedureIndex < falldaten.behandlungen.size()) {
						FalldatenBehandlung behandlung = falldaten.behandlungen.get(procedureIndex);
						if (behandlung.operateure == null) {
							behandlung.operateure = new ArrayList<>();
						}
						behandlung.operateure.add(operateur);
					} else {
						output.append("Operateur: invalid procedure index " + procedureIndex + ", ignore operateur");
						Log.log("Operateur: invalid procedure index " + procedureIndex + ", ignore operateur");
					}
					break;
				}
				// Type 4 is a patient movement with four required fields.
				case "4": {
					FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
					bewegung.beginn = elements[0];
					bewegung.ende = elements[1];
					bewegung.art = elements[2];
					bewegung.burnr = elements[3];
					
					falldaten.bewegungen.add(bewegung);
					break;
				}
				}
			}
			
			// Passes on the last case; an empty result set passes on nothing.
			if (falldaten != null) {
				emitWithGrouperResults(falldaten, drg, drgCw, drgMdc, drgPccl, drgAd, rg, rgCw, rgAd, pg, pgCw, pgEcwt, pgAd);
			}
			
		} catch (SQLException ex) {
			// Only SQLException is handled here; other failures, such as a record with too few
			// fields, go to the constructor and end the read.
			output.append("Failed to query case " + ex.getMessage());
			Log.log("Failed to query case", ex);
		}
	}

	/**
	 * Applies readSQL's row handling to text lines, with no database connection. After a skipped
	 * first line, each line holds 12 ';'-separated columns, then the data field in double quotes
	 * up to the end of the line. Example: a;b;...;0;"x;y" gives 12 fragments plus x;y, because the
	 * last character, the closing quote, is cut off.
	 */
	private void readSQLFake(BufferedReader fakeEngine) throws Exception {
		fakeEngine.readLine();
		
		Falldaten falldaten = null;
		String lastTechid = null;

		String drg = "";
		String drgCw = "";
		String drgMdc = "";
		String drgPccl = "";
		String drgAd = "";
		
		String rg = "";
		String rgCw = "";
		String rgAd = "";

		String pg = "";
		String pgCw = "";
		String pgEcwt = "";
		String pgAd = "";

		String line = fakeEngine.readLine();
		while (line != null) {
			List<String> dataFragments = new ArrayList<>();
			
			// Everything before the first quote is the plain columns, and split drops the empty
			// string after the final ';'. A line without a quote makes indexOf return -1, and
			// substring then throws.
			String preStringDaten = line.substring(0, line.indexOf("\""));
			for (String s :  preStringDaten.split(";")) {
				dataFragments.add(s);
			}
			dataFragments.add(line.substring(line.indexOf("\"")+1,line.length()-1));
			// Prints each parsed row to standard output in addition to processing it.
			System.out.println(dataFragments.toString());
			
			String techid = or(dataFragments.get(0), "");
			String erhebungsjahr = or(dataFragments.get(1), "");
			String standortkanton = or(dataFragments.get(2), "");
			String burnr = or(dataFragments.get(3), "");
			String plz = or(dataFragments.get(4), "");
			String standort = or(dataFragments.get(5), "");
			String fallid = or(dataFragments.get(6), "");
			String wohnkanton = or(dataFragments.get(7), "");
			String statistikfall = or(dataFragments.get(8), "");
			String behandlungsart = or(dataFragments.get(9), "");
			String tarifsystem = or(dataFragments.get(10), "");
			String satzart = dataFragments.get(11);
			String daten = dataFragments.get(12);

			if (falldaten == null || !lastTechid.equals(techid)) {
				if (falldaten != null) {
					emitWithGrouperResults(falldaten, drg, drgCw, drgMdc, drgPccl, drgAd, rg, rgCw, rgAd, pg, pgCw, pgEcwt, pgAd);
				}
				
				falldaten = new Falldaten();
				falldaten.techid = techid;
				falldaten.erhebungsjahr = erhebungsjahr;
				falldaten.standortkanton = standortkanton;
				falldaten.burnr = burnr;
				falldaten.plz = plz;
				falldaten.standort = standort;
				falldaten.fallid = fallid;
				falldaten.wohnkanton = wohnkanton;
				falldaten.statistikfall = statistikfall;
				falldaten.behandlungsart = behandlungsart;
				falldaten.tarifsystem = tarifsystem;
				
				falldaten.skz = Spitaeler.getKuerzel(bereich, falldaten.burnr, falldaten.plz, falldaten.standort);
				
				lastTechid = techid;
			}
			
			if (falldaten.skz == null) {
				falldaten.skz = "-";
			}
			
			String[] elements = daten.split(";", -1); 

			switch (satzart) {
			case "0": {
				falldaten.ed = elements[0];
				falldaten.agey = elements[1];
				falldaten.aged = AlterInTagen.get(elements[1], elements[0], elements[2]);
				falldaten.dmb = elements[3];
				falldaten.ggw = elements[4];
				falldaten.ssw = elements[5];
				falldaten.mk = elements[6];
				falldaten.ea = elements[7];
				falldaten.ave = elements[8];
				falldaten.ana = elements[9];
				falldaten.ei = elements[10];
				falldaten.weg = elements[11];
				falldaten.gew = elements[12];
				falldaten.freiwilligkeit = elements[13];
				falldaten.hktr = elements[14];
				
				drg = elements[15];
				drgCw = elements[16];
				drgMdc = elements[17];
				drgPccl = elements[18];
				drgAd = elements[19];
				
				rg = elements[20];
				rgCw = elements[21];
				rgAd = elements[22];
				
				pg = elements[23];
				pgCw = elements[24];
				pgEcwt = elements[25];
				pgAd = elements[26];
			
				falldaten.austritt = elements[27];
				falldaten.zusatz = elements[28];
				
				break;
			}
			case "1": {
				int rang = Integer.parseInt(elements[0]);
				
				FalldatenDiagnose diagnose = new FalldatenDiagnose();
				diagnose.rang = falldaten.diagnosen.size();
				diagnose.code = elements[1];
				diagnose.seitigkeit = elements.length >= 3 ? elements[2] : "";						
				
				if (rang == 1 && falldaten.diagnosen.size() > 0) {
					// Hauptdiagnose, zusatz code
					falldaten.diagnosen.get(0).zusatz = diagnose.code;
				} else {
					falldaten.diagnosen.add(diagnose);
				}
				
				break;
			}
			case "2": {
				FalldatenBehandlung behandlung = new FalldatenBehandlung();
				behandlung.rang = Integer.parseInt(elements[0]);
				behandlung.code = elements[1];
				behandlung.seitigkeit = elements[2];
				behandlung.ambExt = elements[3];
				behandlung.beginn = elements.length >= 5 ? elements[4] : "";						
				
				falldaten.behandlungen.add(behandlung);
				break;
			}
			case "3": {
				FalldatenOperateur operateur = new FalldatenOperateur();
				operateur.gln = elements[1];
				operateur.funktion = elements[2];
				operateur.zulassung = elements[3];
				int procedureIndex = Integer.parseInt(elements[4]);
				
				if (procedureIndex < falldaten.behandlungen.size()) {
					FalldatenBehandlung behandlung = falldaten.behandlungen.get(procedureIndex);
					if (behandlung.operateure == null) {
						behandlung.operateure = new ArrayList<>();
					}
					behandlung.operateure.add(operateur);
				} else {
					output.append("Operateur: invalid procedure index " + procedureIndex + ", ignore operateur");
					Log.log("Operateur: invalid procedure index " + procedureIndex + ", ignore operateur");
				}
				break;
			}
			case "4": {
				FalldatenPatientenbewegung bewegung = new FalldatenPatientenbewegung();
				bewegung.beginn = elements[0];
				bewegung.ende = elements[1];
				bewegung.art = elements[2];
				bewegung.burnr = elements[3];
				
				falldaten.bewegungen.add(bewegung);
				break;
			}
			}
			line = fakeEngine.readLine();
		}
		
		if (falldaten != null) {
			emitWithGrouperResults(falldaten, drg, drgCw, drgMdc, drgPccl, drgAd, rg, rgCw, rgAd, pg, pgCw, pgEcwt, pgAd);
		}
	}

	/**
	 * Copies the held grouper results that match the case type into the case and passes it on.
	 */
	private void emitWithGrouperResults(Falldaten falldaten, String drg, String drgCw, String drgMdc, String drgPccl, String drgAd,
								String rg, String rgCw, String rgAd, String pg, String pgCw, String pgEcwt, String pgAd) {
		// Rehabilitation is checked before psychiatry, so a case for which both tests hold gets
		// the rehabilitation results. Only the fields of the chosen set are written, and the
		// others keep whatever the case already had.
		if (Groupable.isRehabilitation(falldaten)) {
			falldaten.rcg = rg;
			falldaten.cw = rgCw;
			falldaten.ad = rgAd;
		} else if (Groupable.isPsychiatrie(falldaten)) {
			falldaten.pcg = pg;
			falldaten.cw = pgCw;
			falldaten.ecwt = pgEcwt;
			falldaten.ad = pgAd;
		} else {
			falldaten.drg = drg;
			falldaten.cw = drgCw;
			falldaten.mdc = drgMdc;
			falldaten.pccl = drgPccl;
			falldaten.ad = drgAd;
		}
		
		callback.fall(falldaten);
	}

	/**
	 * Treats null and empty the same: or("", "-") and or(null, "-") both give "-".
	 */
	private String or(String value, String defaultValue) {
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Only SQL_QUERY is read as UTF-8, and every other format falls to ISO-8859-1. SQL_TEMPLATE
	 * input is therefore ISO-8859-1, although its template file is read as UTF-8.
	 */
	private String getFileEncoding(FileFormat inputFormat) {
		switch (inputFormat) {
		case PRISMA:
			return "ISO-8859-1";
		case MS_BFS:
			return "ISO-8859-1";
		case SWISS_DRG_LEGACY:
			return "ISO-8859-1";
		case SWISS_DRG:
			return "ISO-8859-1";
		case SQL_QUERY:
			return "UTF-8";
		case SPLG_TEXT:
			return "ISO-8859-1";
		default:
			return "ISO-8859-1";
		}
	}
	
	/**
	 * Reads the rest of the input and joins the lines with CRLF; if nothing is left it returns "".
	 */
	private String readQuery(BufferedReader br) throws IOException {
		StringBuilder query = new StringBuilder();
		String line = br.readLine();
		
		while (line != null) {
			query.append(line).append("\r\n");
			line = br.readLine();
		}
		
		return query.toString();
	}

	/**
	 * The greedy pattern takes the two digits of the last "_ddF" in the name; for example,
	 * "a_19F_b.dat" gives 2019. When there is no match the name stays unchanged, fails the
	 * two-digit test and yields Integer.MAX_VALUE, except a name of exactly two digits.
	 */
	private int getErhebungsjahr(String filename) {
		String s = filename.replaceAll("^.*_(\\d\\d)F.*$", "$1");
		return s.matches("^\\d\\d$") ? 2000 + Integer.parseInt(s) : Integer.MAX_VALUE;		
	}
}
