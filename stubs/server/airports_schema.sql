-- Schema of the main airports database (airports.db) that the app reads, for building the sample data file served as /ss/airports.db.gz.

-- Read by Database when it opens the file. Rows: schema = "1.3" (major.minor; Database.SCHEMA_MAJOR/MINOR),
-- expires = "yyyy-MM-dd" (data expired from the start of that day), cycle = chart cycle, also the
-- folder name under RunwayScout/d-tpp/ (digits, e.g. "2405"), geo = "1" when Charts holds georeferencing, else "0".
CREATE TABLE info (name TEXT, value TEXT);

-- Airport rows: ident without '-'. Runway rows: ident "<icao>-<runway>", same icao.
-- lonlen: metres per degree of longitude; alt: metres; runwaylen/runwaywidth: feet; ause 'PU' = public;
-- fueltypes: codes run together; atct > 0 = towered; freq = CTAF; traffic RIGHT/LEFT.
CREATE TABLE airports (_id INTEGER PRIMARY KEY, ident TEXT, icao TEXT, lat REAL, lon REAL, lonlen REAL, alt REAL,
    city TEXT, state TEXT, name TEXT, ause TEXT, fueltypes TEXT, beacon TEXT, runway TEXT, runwaylen INTEGER,
    runwaywidth INTEGER, runwaytype TEXT, atct INTEGER, freq TEXT, awosfreq TEXT, awostel TEXT, runwayalign REAL,
    traffic TEXT);
CREATE TABLE freqs (icao TEXT, services TEXT, freqs TEXT);
CREATE TABLE comnotes (icao TEXT, note TEXT);
CREATE TABLE remarks (_id INTEGER PRIMARY KEY, icao TEXT, element TEXT, assoc TEXT, remark TEXT);

-- fixes._id gives the order of the fixes along a route.
CREATE TABLE fixes (_id INTEGER PRIMARY KEY, fix TEXT, lat REAL, lon REAL, route INTEGER, fixtype INTEGER);
CREATE TABLE aliases (fix TEXT, name TEXT, variation REAL);
CREATE TABLE routes (route INTEGER, name TEXT);

-- document: "d-tpp/<cycle>/<NAME>.PDF" (Database.SQL_PARSE_CYCLE); the plate is <NAME>.PNG beside it.
CREATE TABLE procedures (ident TEXT, state TEXT, document TEXT, type TEXT, name TEXT);
CREATE TABLE afd (icao TEXT, pdf TEXT, state TEXT);
CREATE TABLE platesigs (state TEXT, type TEXT, url TEXT, sig TEXT, path TEXT);
CREATE TABLE platecounts (document TEXT, max INTEGER);

-- Georeferencing of plates: File_Name is the upper-case .PNG name without directory.
CREATE TABLE Charts (File_Name TEXT, Lat1 REAL, Long1 REAL, Lat2 REAL, Long2 REAL, X1 REAL, Y1 REAL, X2 REAL, Y2 REAL,
    Orientation REAL, Draw_Top REAL, Draw_Bottom REAL, Draw_Left REAL, Draw_Right REAL);

CREATE TABLE panelsigs (name TEXT, scale INTEGER, x INTEGER, y INTEGER, sig TEXT, key TEXT);
CREATE TABLE panelfpksigs (name TEXT, scale INTEGER, x INTEGER, y INTEGER, sig TEXT);
CREATE TABLE xmlblobs (name TEXT, contents TEXT);
CREATE TABLE sua (name TEXT, info TEXT, minlat REAL, minlon REAL, maxlat REAL, maxlon REAL);
CREATE TABLE obstacles (lat REAL, lon REAL, msl INTEGER, agl INTEGER, lights TEXT, type TEXT);
