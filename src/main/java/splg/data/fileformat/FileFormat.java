package splg.data.fileformat;

/**
 * The input formats FalldatenReader reads. UNKNOWN is reported and not read.
 */
public enum FileFormat
{
  PRISMA, MS_BFS, SWISS_DRG_LEGACY, SWISS_DRG, SQL_QUERY, SQL_TEMPLATE, SQL_QUERY_FAKE, SPLG_TEXT, SPLG_XML, SPLG_JSON, SPIGES_DATA, UNKNOWN
}
