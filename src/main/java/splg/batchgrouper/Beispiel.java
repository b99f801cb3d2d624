/*
 * Reads one input file through FalldatenReader and prints each case it delivers as one JSON line
 * on standard output, after the optional additional data has been merged into it. The callback
 * runs once per case, so output streams out as cases arrive.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import splg.data.falldaten.AdditionalDataReader;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.logoutput.Output;

/**
 * Example: prints each case of a file as one JSON line.
 * Arguments: FORMAT FILE [BEREICH [ADDITIONAL_DATA_FILE]]; BEREICH defaults to AKUTSOMATIK.
 */
public class Beispiel {
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments only the usage line goes to standard error.
		if (args.length < 2) {
			System.err.println("Aufruf: FORMAT FILE [BEREICH [ADDITIONAL_DATA_FILE]]");
			return;
		}
		
		Bereich bereich = args.length > 2 ? Bereich.valueOf(args[2]) : Bereich.AKUTSOMATIK;
		AdditionalDataReader additionalData = new AdditionalDataReader();
		if (args.length > 3) {
			additionalData.readDaten(new File(args[3]));
		}
		
		ObjectMapper mapper = new ObjectMapper();
		// Reader messages share standard output with the JSON lines.
		new FalldatenReader(new File(args[1]), FileFormat.valueOf(args[0]), bereich, new Output(System.out), fall -> {
			additionalData.augmentFall(fall);
			try {
				System.out.println(mapper.writeValueAsString(fall));
			} catch (JsonProcessingException ex) {
				// FalldatenCallback.fall declares no checked exceptions, so serialization failures
				// are wrapped.
				throw new UncheckedIOException(ex);
			}
		});
	}
}
