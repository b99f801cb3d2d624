-- Table read by template-falldaten.sql: one row per record of a case (satzart 0 case data,
-- 1 diagnosis, 2 procedure, 3 surgeon, 4 patient movement), daten holding the record's
-- ";"-separated fields; laufnummer keeps the order of a case's records.
CREATE TABLE falldaten (
  techid VARCHAR NOT NULL,
  erhebungsjahr VARCHAR,
  standortkanton VARCHAR,
  burnr VARCHAR,
  plz VARCHAR,
  standort VARCHAR,
  fallid VARCHAR,
  wohnkanton VARCHAR,
  statistikfall VARCHAR,
  behandlungsart VARCHAR,
  tarifsystem VARCHAR,
  satzart VARCHAR NOT NULL,
  laufnummer INTEGER NOT NULL,
  daten VARCHAR NOT NULL
);
