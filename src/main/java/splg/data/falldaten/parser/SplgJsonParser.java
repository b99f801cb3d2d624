package splg.data.falldaten.parser;

import java.io.IOException;
import java.io.Reader;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import splg.batchgrouper.FalldatenCallback;
import splg.data.falldaten.Falldaten;

/**
 * A JSON array of cases whose keys are the Falldaten field names; diagnosen, behandlungen (with
 * operateure) and bewegungen are arrays of objects keyed by the fields of their classes.
 */
public class SplgJsonParser
{
  public static void parseAll(Reader reader, FalldatenCallback callback) throws IOException
  {
    ObjectMapper mapper = new ObjectMapper();

    try (JsonParser parser = mapper.getFactory().createParser(reader))
    {
      if (parser.nextToken() != JsonToken.START_ARRAY)
        throw new IOException("JSON-Array der Fälle erwartet");

      // Each case goes to the callback as soon as it is read.
      while (parser.nextToken() == JsonToken.START_OBJECT)
        callback.fall(mapper.readValue(parser, Falldaten.class));

      if (parser.currentToken() != JsonToken.END_ARRAY)
        throw new IOException("JSON-Array der Fälle nicht abgeschlossen");
    }
  }
}
