/*
 * Care area a case is read for; Spitaeler matches it against the first CSV column.
 */
package splg.data.fallzuteilung;

public enum Bereich
{
  AKUTSOMATIK, PSYCHIATRIE, REHABILITATION
}
