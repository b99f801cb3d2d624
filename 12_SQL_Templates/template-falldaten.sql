-- Falldaten aus der Tabelle falldaten (schema-falldaten.sql), Bedingung aus der Input-Datei
-- jdbc:postgresql://localhost/splg?user=splg&password=splg
SELECT techid, erhebungsjahr, standortkanton, burnr, plz, standort, fallid, wohnkanton,
       statistikfall, behandlungsart, tarifsystem, satzart, daten
FROM falldaten
{WHERE-CLAUSE}
ORDER BY techid, satzart, laufnummer
